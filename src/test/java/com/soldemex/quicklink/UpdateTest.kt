/*
 * Tests the app's update check, from the settings page or at launch, against versions set with
 * serveVersion. An offered update shows its notes in a dialog; accepting grants notifications,
 * passes the install-permission dialog and settings screen, then starts DownloadService, run here
 * by runStartedService, which reports in notification 2 and leaves quicklink-<version>.apk in the
 * cache folder. Each test begins with installs from this app refused and FileProvider's cached
 * roots cleared, and ends only when DownloadService has stopped.
 */
package com.soldemex.quicklink

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import com.soldemex.quicklink.fragments.DashboardFragment
import com.soldemex.quicklink.fragments.SettingFragment
import com.soldemex.quicklink.services.DownloadService
import java.io.File
import java.net.ServerSocket
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class UpdateTest : AppTestBase() {
    /**
     * About 200 KB whose bytes vary with position, so a lost or misplaced block would not match.
     */
    private val file = ByteArray(200_003) { (it * 31).toByte() }

    @Before
    fun newDevice() {
        // Installs start refused, so acceptUpdate meets the install-permission dialog unless a
        // test allows installs first.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        // FileProvider keeps its roots for the process; each test's app has another data folder.
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as MutableMap<*, *>).clear() }
    }

    /**
     * Keeps a running download from reaching into the next test.
     */
    @After
    fun endDownload() = waitUntil { !DownloadService.isRunning() }

    private fun checkFromSettings() {
        signUp("paul001")
        loginHere("paul001")
        launch()
        click(visible(DashboardFragment::class.java)!!.requireView().findViewById(R.id.frame_settings))
        click(visible(SettingFragment::class.java)!!.requireView().findViewById(R.id.frame_checkVersion))
    }

    /**
     * Text of notification 2, or null while none is posted.
     */
    private fun notificationText(): String? =
        shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
            .getNotification(2)?.extras?.getCharSequence("android.text")?.toString()

    /** As the user: grants the notification permission and allows installs from this app. */
    private fun acceptUpdate() {
        grantNotifications()
        pressDialog()
        assertEquals(app.getString(R.string.update_permission_install_require), alertMessage())
        pressDialog()
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // The settings screen the app opened for the install permission; returning RESULT_OK after
        // allowing installs lets the app go on.
        val settingsIntent = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(settingsIntent.intent, Activity.RESULT_OK, null)
        settle()
    }

    @Test
    fun upToDateShowsTheCurrentVersion() {
        checkFromSettings()
        // No version is served, so the check finds none newer.
        waitUntil { ShadowDialog.getLatestDialog() != null }
        assertEquals("Version 1.0.0 is the latest.", alertMessage())
    }

    @Test
    fun newerVersionDownloadsWithProgressThenOffersTheInstall() {
        checkFromSettings()
        settle()
        // Clears the up-to-date dialog so the next wait sees only the one for 1.1.0.
        ShadowDialog.reset()
        server.serveVersion("1.1.0", "Faster connects", false, file)
        click(visible(SettingFragment::class.java)!!.requireView().findViewById(R.id.frame_checkVersion))
        waitUntil { ShadowDialog.getLatestDialog() != null }
        assertEquals("Faster connects", alertMessage())
        acceptUpdate()
        assertEquals(app.getString(R.string.update_begin), lastToast())
        // Runs the download the app asked for; the notification then names the version, and the
        // file holds exactly the served bytes.
        runStartedService<DownloadService>()
        waitUntil { notificationText() == app.getString(R.string.update_ready_message, "1.1.0") }
        assertArrayEquals(file, File(app.cacheDir, "quicklink-1.1.0.apk").readBytes())
        val notification = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).getNotification(2)
        val install = shadowOf(notification.contentIntent).savedIntent
        assertEquals(Intent.ACTION_VIEW, install.action)
        // The install intent points into the cache through the app's FileProvider under the
        // updates path.
        assertEquals("content://com.soldemex.quicklink.fileprovider/updates/quicklink-1.1.0.apk", install.data.toString())
        // An optional update leaves the app open.
        assertFalse(activity.isFinishing)
    }

    @Test
    fun forcedUpdateCannotBeRefusedAndClosesTheApp() {
        server.serveVersion("2.0.0", "Required", true, file)
        grantNotifications()
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        launch()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // A forced update can neither be dismissed nor refused; accepting it closes the app while
        // the download keeps running.
        assertFalse(shadowOf(dialog).isCancelable)
        assertFalse(dialog.getButton(DialogInterface.BUTTON_NEGATIVE).isShown)
        pressDialog()
        assertTrue(activity.isFinishing)
        runStartedService<DownloadService>()
        assertTrue(DownloadService.isRunning())
        waitUntil { notificationText() == app.getString(R.string.update_ready_message, "2.0.0") }
    }

    @Test
    fun forcedUpdateAlreadyDownloadingOnlyOffersClosing() {
        // This socket is never read from, so the download pointed at it does not finish while the
        // app starts.
        ServerSocket(0).use { silent ->
            DownloadService.startDownload(app, "http://127.0.0.1:${silent.localPort}/quicklink-2.0.0.apk", "2.0.0", true)
            runStartedService<DownloadService>()
            server.serveVersion("2.0.0", "Required", true, file)
            launch()
            // With that download already running, the forced update only offers to close.
            assertEquals(app.getString(R.string.network_dialog_message2), alertMessage())
            pressDialog()
            assertTrue(activity.isFinishing)
        }
    }

    @Test
    fun missingFileReportsNotFound() {
        // No file is served for 1.2.0, so the download ends in a not-found notification and leaves
        // no non-empty file.
        server.serveVersion("1.2.0", "Gone", false, null)
        grantNotifications()
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        launch()
        pressDialog()
        runStartedService<DownloadService>()
        waitUntil { notificationText() == app.getString(R.string.update_error_not_found) }
        assertNull(File(app.cacheDir, "quicklink-1.2.0.apk").takeIf { it.length() > 0 })
    }

    @Test
    fun startCheckOffersTheUpdateAndFollowsTheSameSteps() {
        server.serveVersion("1.1.0", "Faster connects", false, file)
        launch()
        assertEquals("Faster connects", alertMessage())
        acceptUpdate()
        runStartedService<DownloadService>()
        waitUntil { notificationText() == app.getString(R.string.update_ready_message, "1.1.0") }
    }

    @Test
    fun startCheckOffersARetryWhenTheServerIsUnreachable() {
        // Stops the server before launch so the start check fails; a new server on a new port then
        // serves 1.1.0 and the retry reaches it.
        server.stop()
        launch()
        waitUntil { ShadowDialog.getLatestDialog() != null }
        assertTrue(alertMessage().endsWith(app.getString(R.string.network_dialog_message)))
        server = stub.QuickLinkServer(0)
        System.setProperty("quicklink.apiUrl", server.url())
        server.serveVersion("1.1.0", "Faster connects", false, file)
        pressDialog()
        waitUntil { alertMessage() == "Faster connects" }
    }
}
