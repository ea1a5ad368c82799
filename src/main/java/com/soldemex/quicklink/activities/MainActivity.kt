package com.soldemex.quicklink.activities

import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.soldemex.quicklink.R
import com.soldemex.quicklink.common.AuthPrefs
import com.soldemex.quicklink.common.ComUtil
import com.soldemex.quicklink.common.VpnManager
import com.soldemex.quicklink.fragments.DashboardFragment
import com.soldemex.quicklink.fragments.LoginFragment
import com.soldemex.quicklink.fragments.SettingFragment
import com.soldemex.quicklink.models.response.CheckVersionData
import com.soldemex.quicklink.models.response.CheckVersionItem
import com.soldemex.quicklink.services.DownloadService

/**
 * The app's one activity: opens on the login page, or on the dashboard when a token is stored,
 * and checks the version at start.
 */
class MainActivity : AppCompatActivity(R.layout.activities_main) {
    private var versionInfo = CheckVersionItem()
    private lateinit var notificationPermissionLauncher: ActivityResultLauncher<Array<String>>
    private lateinit var installPermissionLauncher: ActivityResultLauncher<Intent>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        VpnManager.init(this, getString(R.string.app_name))
        notificationPermissionLauncher = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { permissions ->
            if (permissions[Manifest.permission.POST_NOTIFICATIONS] == true) {
                doAppUpdate()
            } else {
                Toast.makeText(this, R.string.vpn_permission_notification, Toast.LENGTH_SHORT).show()
            }
        }
        installPermissionLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            if (packageManager.canRequestPackageInstalls()) {
                startDownload()
            } else {
                Toast.makeText(this, R.string.update_permission_install_denied, Toast.LENGTH_SHORT).show()
            }
        }
        if (savedInstanceState == null) {
            showFragment(if (AuthPrefs.getToken(this).isNullOrEmpty()) LoginFragment::class.java else DashboardFragment::class.java)
            checkVersion()
        }
    }

    fun showFragment(fragmentClass: Class<out Fragment>, forceNew: Boolean = false) {
        ComUtil.showFragment(this, supportFragmentManager, fragmentClass, R.id.root_layout, forceNew)
    }

    private fun checkVersion() {
        ComUtil.postForm<CheckVersionData>(this, "/checkVersion", mapOf("type" to "android"), { result ->
            runOnUiThread { showVersionResult(result) }
        }, true, getString(R.string.main_pageInit_loading))
    }

    /**
     * Code 888 offers a retry; a newer version offers the update, or, when a forced update is
     * already downloading, only closing the app.
     */
    private fun showVersionResult(result: CheckVersionData) {
        val currentVersion = packageManager.getPackageInfo(packageName, 0).versionName
        val builder = AlertDialog.Builder(this).setCancelable(false)
        when {
            result.code == 888 -> builder.setTitle(R.string.network_dialog_title)
                .setMessage(result.msg + getString(R.string.network_dialog_message))
                .setPositiveButton(R.string.network_dialog_okBtn, ActivityDialogClickListener(this, 2))
            result.code != 0 || !SettingFragment.isNewerVersion(currentVersion, result.data.version) -> return
            DownloadService.isRunning() -> {
                if (!result.data.force) return
                builder.setTitle(R.string.update_dialog_title).setMessage(R.string.network_dialog_message2)
                    .setPositiveButton(R.string.dialog_okBtn, ActivityDialogClickListener(this, 0))
            }
            else -> {
                versionInfo = result.data
                builder.setTitle(R.string.update_dialog_title).setMessage(result.data.title)
                    .setCancelable(!result.data.force)
                    .setPositiveButton(R.string.dialog_okBtn, ActivityDialogClickListener(this, 1))
                if (!result.data.force) builder.setNegativeButton(R.string.dialog_cancelBtn, null)
            }
        }
        builder.show()
    }

    private fun prepareUpdate() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            notificationPermissionLauncher.launch(arrayOf(Manifest.permission.POST_NOTIFICATIONS))
        } else {
            doAppUpdate()
        }
    }

    private fun doAppUpdate() {
        if (packageManager.canRequestPackageInstalls()) {
            startDownload()
        } else {
            AlertDialog.Builder(this).setTitle(R.string.update_dialog_title2)
                .setMessage(R.string.update_permission_install_require)
                .setCancelable(false)
                .setPositiveButton(R.string.dialog_okBtn) { _, _ ->
                    installPermissionLauncher.launch(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:$packageName")))
                }
                .show()
        }
    }

    private fun startDownload() {
        DownloadService.startDownload(this, versionInfo.fileUrl, versionInfo.version, versionInfo.force)
        Toast.makeText(this, R.string.update_begin, Toast.LENGTH_SHORT).show()
        if (versionInfo.force) finish()
    }

    companion object {
        @JvmStatic
        fun onExitConfirmClick(activity: MainActivity, dialog: DialogInterface, which: Int) = activity.finish()

        @JvmStatic
        fun onUpdateDialogClick(activity: MainActivity, dialog: DialogInterface, which: Int) = activity.prepareUpdate()

        @JvmStatic
        fun onNoticeDialogClick(activity: MainActivity, dialog: DialogInterface, which: Int) = activity.checkVersion()
    }
}
