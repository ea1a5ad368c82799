/*
 * Posted on a successful order status: when the fragment is still attached, it reruns pageInit,
 * asks settingFragment to show a new MineFragment and toasts the success text.
 */
package com.soldemex.quicklink.fragments

import android.widget.Toast
import com.soldemex.quicklink.R

internal class CheckOrderSuccessRunnable(
    private val fragment:AddTimeFragment
)
    :Runnable{
    override fun run() {
        if (!fragment.isAdded) return
        fragment.pageInit()
        // forceNew forces MineFragment to reload so it reflects the completed order.
        fragment.settingFragment.showFragment(MineFragment::class.java, forceNew = true)
        Toast.makeText(
            fragment.requireContext(),
            fragment.getString(R.string.addTime_orderStatus_success),
            Toast.LENGTH_SHORT
        ).show()
    }
}
