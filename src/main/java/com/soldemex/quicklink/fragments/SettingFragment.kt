/*
 * Hosts a settings screen whose end-side drawer swaps child fragments into
 * R.id.fragment_container, opens a password dialog, confirms logout, or checks for an app update.
 * The update path starts in checkVersion, which posts to the server on an OkHttp thread. The
 * result returns to the UI thread in showUpdateDialog. Confirming then goes through prepareUpdate
 * (notification permission on Android 13+), doAppUpdate (install-unknown-apps permission) and
 * startDownloadService. versionInfo is the state shared along that path. Listeners are built with
 * this fragment and a number, and the companion's static functions take the fragment explicitly so
 * they can reach its private members.
 */
package com.soldemex.quicklink.fragments

import android.Manifest
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import com.soldemex.quicklink.R
import com.soldemex.quicklink.activities.MainActivity
import com.soldemex.quicklink.common.AuthPrefs
import com.soldemex.quicklink.common.ComUtil
import com.soldemex.quicklink.common.LoadingDialog
import com.soldemex.quicklink.models.response.CheckVersionData
import com.soldemex.quicklink.models.response.CheckVersionItem
import com.soldemex.quicklink.services.DownloadService
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.IOException
import java.util.Locale

class SettingFragment : Fragment(R.layout.fragment_setting) {
    /**
     * Assigned in onViewCreated. The companion handlers read it, and checkVersion's result lambda
     * uses it to get back to the UI thread from the OkHttp thread.
     */
    lateinit var mainActivity: MainActivity
    private lateinit var titleTv: TextView
    private lateinit var drawerLayout: DrawerLayout
    private lateinit var mineBtn: FrameLayout
    private lateinit var channelBtn: FrameLayout
    private lateinit var addTimeBtn: FrameLayout
    private lateinit var updPwdBtn: FrameLayout
    private lateinit var recommendBtn: FrameLayout
    private lateinit var checkVersionBtn: FrameLayout
    private lateinit var logoutBtn: FrameLayout
    /**
     * Starts empty and is filled only by showUpdateDialog. startDownloadService reads fileUrl and
     * version with !!, so the download step relies on showUpdateDialog having run first.
     */
    private var versionInfo: CheckVersionItem = CheckVersionItem()
    /**
     * Both launchers are assigned in onViewCreated. Their callbacks resume the update flow after
     * the user answers a permission prompt or returns from system settings.
     */
    private lateinit var notificationPermissionLauncher: ActivityResultLauncher<Array<String>>
    private lateinit var installPermissionLauncher: ActivityResultLauncher<Intent>

    /**
     * Reads the installed version and shows a loading dialog, then posts type=android as a form to
     * the checkVersion endpoint. Transport and parse failures are also turned into a
     * CheckVersionData, so every outcome reaches onResult and the UI handling stays in one place.
     */
    private fun checkVersion() {
        val currentVersion = getCurrentVersion()
        val context = requireContext()
        val params = mapOf("type" to "android")
        // 显示加载动画
        LoadingDialog.show(context, getString(R.string.version_checking))
        val token = AuthPrefs.getToken(context)
        val clientCode = ComUtil.getClientCode(context)
        // Sent as the lang header, for example "en" under an English default locale.
        val lang = Locale.getDefault().language
        // A fresh OkHttpClient is built for each check rather than shared across calls.
        val client = OkHttpClient()
        val gson = Gson()
        val type = object : TypeToken<CheckVersionData>() {}.type
        val formBuilder = FormBody.Builder()
        for ((key, value) in params) {
            formBuilder.add(key, value)
        }
        val body = formBuilder.build()
        val requestBuilder = Request.Builder().url(ComUtil.getApiUrl() + "/checkVersion")
        // The token header is added only when a non-empty token is stored. clientCode and lang are
        // always sent.
        if (!token.isNullOrEmpty()) {
            requestBuilder.addHeader("token", token)
        }
        requestBuilder.addHeader("clientCode", clientCode)
        requestBuilder.addHeader("lang", lang)
        // This runs on the OkHttp callback thread, so each dialog is posted to the UI thread.
        // Error results use codes 888, 777 and 666, which are not 0, and show their message.
        val onResult: (CheckVersionData) -> Unit = { result ->
            if (result.code == 0){
                // Only a strictly higher server version leads to the update dialog. An equal or
                // lower one shows the "latest" dialog instead.
                if(isNewerVersion(currentVersion,result.data.version)){
                    mainActivity.runOnUiThread {
                        // The response can arrive after the fragment is detached, and
                        // requireContext would then throw. So each posted block first checks
                        // isAdded and returns early.
                        if (!isAdded) return@runOnUiThread
                        showUpdateDialog(result)
                    }
                }else{
                    mainActivity.runOnUiThread {
                        if (!isAdded) return@runOnUiThread
                        val builder = androidx.appcompat.app.AlertDialog.Builder(requireContext())
                        builder.setTitle(getString(R.string.common_is_lastest_title))
                        // The {CurrentVersion} placeholder is replaced with the installed
                        // versionName, for example "1.2.0".
                        builder.setMessage(getString(R.string.common_is_lastest_message).replace("{CurrentVersion}",currentVersion))
                        builder.setCancelable(true)
                        builder.setPositiveButton(getString(R.string.dialog_okBtn)) { _, _ -> }
                        builder.show()
                    }
                }
            } else {
                mainActivity.runOnUiThread {
                    if (!isAdded) return@runOnUiThread
                    // Shows msg whether it came from the server or was synthesized by one of the
                    // failure branches below.
                    Toast.makeText(requireContext(), result.msg, Toast.LENGTH_SHORT).show()
                }
            }
        }
        client.newCall(requestBuilder.post(body).build()).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // The loading dialog is dismissed first in every callback branch, so the spinner
                // closes whatever the outcome.
                LoadingDialog.dismiss()
                // The failure message is built as JSON text so it goes through the same Gson parse
                // and onResult path as a real response.
                val result: CheckVersionData = gson.fromJson(
                    "{\"code\":888,\"msg\": \"" + context.getString(R.string.okhttp_error1) + "\"}", type)
                onResult(result)
            }

            override fun onResponse(call: Call, response: Response) {
                // use closes the response after the block, including when an exception escapes it.
                response.use {
                    LoadingDialog.dismiss()
                    if (!response.isSuccessful) {
                        val result: CheckVersionData = gson.fromJson(
                            "{\"code\":777, \"msg\": \"" + context.getString(R.string.okhttp_error2) +
                                ":HTTP " + response.code + "\"}", type)
                        onResult(result)
                    } else {
                        try {
                            // The body is read as a string once. A missing body becomes an empty
                            // string before parsing.
                            val json = response.body?.string() ?: ""
                            val result: CheckVersionData = gson.fromJson(json, type)
                            onResult(result)
                        } catch (e: Exception) {
                            val result: CheckVersionData = gson.fromJson(
                                "{\"code\":666, \"msg\": " + gson.toJson(context.getString(R.string.okhttp_error3) +
                                    ":" + e.message) + "}", type)
                            onResult(result)
                        }
                    }
                }
            }
        })
    }
    private fun doAppUpdate(){
        // Without install-unknown-apps permission, the user first sees a non-cancelable dialog.
        // installPermissionLauncher's callback then resumes at startDownloadService once
        // permission is granted.
        if (!mainActivity.packageManager.canRequestPackageInstalls()) {
            val msg = getString(R.string.update_permission_install_require)
            showPermissionDialog(msg)
        } else {
            // 执行升级逻辑
            startDownloadService()
        }
    }
    private fun getCurrentVersion(): String {
        // versionName is the dotted string that isNewerVersion compares against the server's
        // version.
        return mainActivity.packageManager.getPackageInfo(mainActivity.packageName, 0).versionName
    }
    private fun prepareUpdate() {
        // POST_NOTIFICATIONS is a runtime permission only from Android 13 (TIRAMISU), so older
        // devices go straight to doAppUpdate. When the permission is asked, a grant continues via
        // the launcher callback and a denial ends with a toast.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                notificationPermissionLauncher.launch(arrayOf(Manifest.permission.POST_NOTIFICATIONS))
            } else {
                doAppUpdate()
            }
        } else {
            doAppUpdate()
        }
    }
    /**
     * Every nav button is reset to the normal colour before the chosen one is highlighted.
     */
    private fun setContent(index: Int){
        mineBtn.setBackgroundColor(Color.parseColor("#2AA9E0"))
        channelBtn.setBackgroundColor(Color.parseColor("#2AA9E0"))
        addTimeBtn.setBackgroundColor(Color.parseColor("#2AA9E0"))
        recommendBtn.setBackgroundColor(Color.parseColor("#2AA9E0"))
        when(index){
            1 -> {
                titleTv.text = getString(R.string.setting_nav1)
                mineBtn.setBackgroundColor(Color.parseColor("#1C86B4"))
                showFragment(MineFragment::class.java)
            }
            2 -> {
                titleTv.text = getString(R.string.setting_nav2)
                channelBtn.setBackgroundColor(Color.parseColor("#1C86B4"))
                showFragment(ChannelFragment::class.java)
            }
            3 -> {
                titleTv.text = getString(R.string.setting_nav3)
                addTimeBtn.setBackgroundColor(Color.parseColor("#1C86B4"))
                showFragment(AddTimeFragment::class.java)
            }
            4 -> {
                titleTv.text = getString(R.string.setting_nav7)
                recommendBtn.setBackgroundColor(Color.parseColor("#1C86B4"))
                showFragment(RecommendFragment::class.java)
            }
        }
        // Closes the drawer after a choice so the selected content is visible.
        if(drawerLayout.isDrawerOpen(GravityCompat.END)) {
            drawerLayout.closeDrawer(GravityCompat.END)
        }
    }
    /**
     * Shows the class in the fragment container through this fragment's childFragmentManager.
     * Leaving the flag and animation parameters at their defaults, as setContent does, passes
     * false and null values on to ComUtil.showFragment.
     */
    fun showFragment(fragmentClass: Class<out Fragment>,forceNew:Boolean = false, enterAnim: Int? = null, exitAnim: Int? = null, popEnterAnim: Int? = null, popExitAnim: Int? = null,onlyRemove: Boolean = false) {
        val context = requireContext()
        ComUtil.showFragment(context,childFragmentManager,fragmentClass,R.id.fragment_container,forceNew,enterAnim,exitAnim,popEnterAnim,popExitAnim,onlyRemove)
    }
    /**
     * The drawer is closed before the confirmation appears. A null negative listener means Cancel
     * just dismisses the dialog.
     */
    private fun showLogout(){
        if(drawerLayout.isDrawerOpen(GravityCompat.END)) {
            drawerLayout.closeDrawer(GravityCompat.END)
        }
        val builder = AlertDialog.Builder(requireContext())
        builder.setTitle(getString(R.string.setting_dialog_title))
        builder.setMessage(getString(R.string.setting_dialog_message))
        builder.setPositiveButton(getString(R.string.dialog_okBtn), SettingDialogClickListener(this, 3))
        builder.setNegativeButton(getString(R.string.dialog_cancelBtn), null)
        builder.show()
    }
    /**
     * Non-cancelable, so the only way out is the positive button, whose listener carries the
     * number 0.
     */
    private fun showPermissionDialog(msg:String){
        val builder = androidx.appcompat.app.AlertDialog.Builder(requireContext())
        builder.setTitle(getString(R.string.update_dialog_title2))
        builder.setMessage(msg)
        builder.setPositiveButton(getString(R.string.dialog_okBtn), SettingDialogClickListener(this, 0))
        builder.setCancelable(false)
        builder.show()
    }
    private fun showUpdPwd(){
        if(drawerLayout.isDrawerOpen(GravityCompat.END)) {
            drawerLayout.closeDrawer(GravityCompat.END)
        }
        // Shown on the activity's supportFragmentManager under the tag "updatePwd", not in the
        // child container.
        val dialog = UpdatePasswordDialog()
        dialog.show(mainActivity.supportFragmentManager, "updatePwd")
    }
    /**
     * Copies fileUrl, force and version into versionInfo before anything else, so later steps see
     * them even when a download is already running.
     */
    internal fun showUpdateDialog(result: CheckVersionData){
        versionInfo.fileUrl = result.data.fileUrl
        versionInfo.force = result.data.force
        versionInfo.version = result.data.version
        if (!DownloadService.isRunning()) {
            val builder = androidx.appcompat.app.AlertDialog.Builder(requireContext())
            builder.setTitle(getString(R.string.update_dialog_title))
            builder.setMessage(result.data.title)
            // A forced update can't be dismissed by back or outside touch and gets no Cancel
            // button. An optional one allows both.
            builder.setCancelable(!result.data.force)
            builder.setPositiveButton(getString(R.string.dialog_okBtn), SettingDialogClickListener(this, 1))
            if(!versionInfo.force) {
                builder.setNegativeButton(getString(R.string.dialog_cancelBtn), null)
            }
            builder.show()
        }else{
            // While a download runs, a forced update shows a blocking dialog whose listener
            // carries the number 2. An optional one only shows a toast.
            if(versionInfo.force){
                val builder = androidx.appcompat.app.AlertDialog.Builder(requireContext())
                builder.setTitle(getString(R.string.update_dialog_title))
                builder.setMessage(getString(R.string.network_dialog_message2))
                builder.setCancelable(false)
                builder.setPositiveButton(getString(R.string.dialog_okBtn), SettingDialogClickListener(this, 2))
                builder.show()
            }else {
                Toast.makeText(requireContext(), R.string.network_dialog_message3, Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun startDownloadService() {
        // The isRunning guard keeps a repeated confirmation from starting a second download.
        if (!DownloadService.isRunning()) {
            val context = requireContext()
            DownloadService.startDownload(context, versionInfo.fileUrl!!,versionInfo.version!!, versionInfo.force)
            Toast.makeText(requireContext(), R.string.update_begin, Toast.LENGTH_SHORT).show()
            // For a forced update, the host activity is finished right after the download starts.
            if(versionInfo.force){
                mainActivity.finish()
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mainActivity = requireActivity() as MainActivity
        mineBtn = view.findViewById(R.id.frame_mine)
        channelBtn = view.findViewById(R.id.frame_channel)
        addTimeBtn = view.findViewById(R.id.frame_addTime)
        updPwdBtn = view.findViewById(R.id.frame_udpPwd)
        recommendBtn = view.findViewById(R.id.frame_recommend)
        checkVersionBtn = view.findViewById(R.id.frame_checkVersion)
        logoutBtn = view.findViewById(R.id.frame_logout)
        titleTv = view.findViewById(R.id.title)
        drawerLayout = view.findViewById(R.id.drawerLayout)
        // The toggle and every drawer button get a SettingClickListener built with this fragment
        // and a distinct number from 0 to 7.
        view.findViewById<TextView>(R.id.navToggleBtn).setOnClickListener(SettingClickListener(this, 0))
        mineBtn.setOnClickListener(SettingClickListener(this, 1))
        channelBtn.setOnClickListener(SettingClickListener(this, 2))
        addTimeBtn.setOnClickListener(SettingClickListener(this, 3))
        recommendBtn.setOnClickListener(SettingClickListener(this, 4))
        updPwdBtn.setOnClickListener(SettingClickListener(this, 5))
        logoutBtn.setOnClickListener(SettingClickListener(this, 6))
        checkVersionBtn.setOnClickListener(SettingClickListener(this, 7))
        notificationPermissionLauncher = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { permissions ->
            if (permissions[Manifest.permission.POST_NOTIFICATIONS] == true) {
                // 权限被授予，执行升级
                doAppUpdate()
            } else {
                // 权限被拒绝，可以向用户显示消息
                Toast.makeText(requireContext(), getString(R.string.vpn_permission_notification), Toast.LENGTH_SHORT).show()
            }
        }
        // Runs when the user returns from the unknown-sources settings page, so the permission is
        // checked again here. Denial on a forced update shows the blocking permission dialog once
        // more. On an optional update it only shows a toast.
        installPermissionLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {_ ->
            if (mainActivity.packageManager.canRequestPackageInstalls()) {
                // 权限被授予，继续安装
                startDownloadService()
            } else {
                if(versionInfo.force) {
                    // 权限被拒绝，显示提示或引导用户去设置中授权
                    val msg = getString(R.string.update_permission_install_denied)
                    showPermissionDialog(msg)
                }else{
                    Toast.makeText(requireContext(), R.string.update_permission_install_denied, Toast.LENGTH_SHORT).show()
                }
            }
        }
        // The first tab is shown each time the view is created.
        setContent(1)
    }

    companion object {
        @JvmStatic
        internal fun isNewerVersion(current: String, latest: String): Boolean {
            // Segments that aren't numbers become 0, and a shorter version is padded with 0s. For
            // current "1.2" and latest "1.2.1", index 2 compares 1 > 0 and returns true. "1.9"
            // against current "1.10" compares 9 < 10 and returns false. "1.2" against "1.2.0"
            // finds no difference and returns false.
            val currentParts = current.split(".").map { it.toIntOrNull() ?: 0 }
            val latestParts = latest.split(".").map { it.toIntOrNull() ?: 0 }

            val maxLength = maxOf(currentParts.size, latestParts.size)
            for (i in 0 until maxLength) {
                val currentPart = currentParts.getOrElse(i) { 0 }
                val latestPart = latestParts.getOrElse(i) { 0 }
                when {
                    latestPart > currentPart -> return true // 新版本更高
                    latestPart < currentPart -> return false
                }
            }
            return false // 版本相同
        }

        @JvmStatic
        fun onNavToggleClick(fragment: SettingFragment, view: View) {
            // Toggles the end-side drawer.
            if(fragment.drawerLayout.isDrawerOpen(GravityCompat.END)) {
                fragment.drawerLayout.closeDrawer(GravityCompat.END)
            }else{
                fragment.drawerLayout.openDrawer(GravityCompat.END)
            }
        }

        @JvmStatic
        fun showMineTab(fragment: SettingFragment, view: View) = fragment.setContent(1)

        @JvmStatic
        fun showChannelTab(fragment: SettingFragment, view: View) = fragment.setContent(2)

        @JvmStatic
        fun showAddTimeTab(fragment: SettingFragment, view: View) = fragment.setContent(3)

        @JvmStatic
        fun showRecommendTab(fragment: SettingFragment, view: View) = fragment.setContent(4)

        @JvmStatic
        fun onUpdPwdClick(fragment: SettingFragment, view: View) = fragment.showUpdPwd()

        @JvmStatic
        fun onLogoutClick(fragment: SettingFragment, view: View) = fragment.showLogout()

        @JvmStatic
        fun onCheckVersionClick(fragment: SettingFragment, view: View) = fragment.checkVersion()

        @JvmStatic
        fun onPermissionDialogConfirmed(fragment: SettingFragment, dialog: DialogInterface, which: Int) {
            // Opens the system unknown-sources page for this package through
            // installPermissionLauncher, so its callback re-checks the permission when the user
            // comes back.
            val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
            intent.data = Uri.parse("package:" + fragment.mainActivity.packageName)
            fragment.installPermissionLauncher.launch(intent)
        }

        @JvmStatic
        fun onUpdateConfirmed(fragment: SettingFragment, dialog: DialogInterface, which: Int) = fragment.prepareUpdate()

        @JvmStatic
        fun onExitDialogClick(fragment: SettingFragment, dialog: DialogInterface, which: Int) = fragment.mainActivity.finish()

        @JvmStatic
        fun onLogoutConfirmed(fragment: SettingFragment, dialog: DialogInterface, which: Int) =
            ComUtil.clearToLogin(fragment.mainActivity)
    }
}
