/*
 * Hosts a three-tab dashboard in which three framed buttons swap a child fragment into a nested
 * container and mark the chosen tab with a darker blue. onViewCreated binds the buttons, attaches
 * a click listener to each and opens the VPN tab. The companion functions route to setContent.
 * setContent first resets every button to the lighter blue, then highlights one button and shows
 * its fragment through ComUtil using the child fragment manager.
 */
package com.soldemex.quicklink.fragments

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import com.soldemex.quicklink.R
import com.soldemex.quicklink.activities.MainActivity
import com.soldemex.quicklink.common.ComUtil

class DashboardFragment : Fragment(R.layout.fragment_dashboard) {

    private lateinit var vpnBtn: FrameLayout
    private lateinit var locationBtn: FrameLayout
    private lateinit var settingBtn: FrameLayout
    private lateinit var mainActivity: MainActivity

    //切換內容顯示（1=vpn,2=location,3=setting）
    private fun setContent(type: Int) {
        // 重置所有按鈕背景
        vpnBtn.setBackgroundColor(Color.parseColor("#208EBF"))
        locationBtn.setBackgroundColor(Color.parseColor("#208EBF"))
        settingBtn.setBackgroundColor(Color.parseColor("#208EBF"))

        // Only 1, 2 and 3 have branches. Any other value leaves all three buttons in the lighter
        // colour and requests no fragment.
        when (type) {
            1 -> {
                vpnBtn.setBackgroundColor(Color.parseColor("#15749D"))
                showFragment(VpnFragment::class.java)
            }
            2 -> {
                locationBtn.setBackgroundColor(Color.parseColor("#15749D"))
                showFragment(LocationFragment::class.java)
            }
            3 -> {
                settingBtn.setBackgroundColor(Color.parseColor("#15749D"))
                showFragment(SettingFragment::class.java)
            }
        }
    }

    /** 顯示當前fragment */
    private fun showFragment(
        fragmentClass: Class<out Fragment>,
        addToBackStack: Boolean = false,
        enter: Int? = null,
        exit: Int? = null,
        popEnter: Int? = null,
        popExit: Int? = null
    ) {
        // Passes childFragmentManager and the nested container ID, so the tab fragments are
        // managed by this fragment rather than by the activity. The defaults add no back-stack
        // entry and pass no animations.
        ComUtil.showFragment(
            requireContext(),
            childFragmentManager,
            fragmentClass,
            R.id.fragment_container,  // 注意这里用子容器 ID
            addToBackStack,
            enter, exit, popEnter, popExit
        )
    }

    /**
     * The buttons must be bound before setContent(1) runs, because setContent writes to all three
     * lateinit fields and would throw if any were still unset.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val mainActivity = requireActivity() as MainActivity
        super.onViewCreated(view, savedInstanceState)

        // 使用 view.findViewById 获取控件
        vpnBtn = view.findViewById(R.id.frame_vpn)
        locationBtn = view.findViewById(R.id.frame_location)
        settingBtn = view.findViewById(R.id.frame_settings)

        // 设置点击监听
        vpnBtn.setOnClickListener(DashboardClickListener(this, 0))
        locationBtn.setOnClickListener(DashboardClickListener(this, 1))
        settingBtn.setOnClickListener(DashboardClickListener(this, 2))

        // 默认显示 VPN 页面
        setContent(1)
    }

    /**
     * Each entry takes the fragment explicitly and ignores the view. They map to tab 1 (VPN), 2
     * (location) and 3 (settings).
     */
    companion object {
        @JvmStatic
        fun onVpnClick(fragment: DashboardFragment, view: View) = fragment.setContent(1)

        @JvmStatic
        fun onLocationClick(fragment: DashboardFragment, view: View) = fragment.setContent(2)

        @JvmStatic
        fun onSettingsClick(fragment: DashboardFragment, view: View) = fragment.setContent(3)
    }
}
