package com.soldemex.quicklink

import android.app.Activity
import android.app.NotificationManager
import android.content.ClipboardManager
import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.soldemex.quicklink.common.AuthPrefs
import com.soldemex.quicklink.common.ComUtil
import com.soldemex.quicklink.common.VpnManager
import com.soldemex.quicklink.fragments.ChannelFragment
import com.soldemex.quicklink.fragments.DashboardFragment
import com.soldemex.quicklink.fragments.LocationFragment
import com.soldemex.quicklink.fragments.LoginFragment
import com.soldemex.quicklink.fragments.VpnFragment
import com.soldemex.quicklink.services.MyVpnService
import com.wireguard.android.backend.GoBackend
import com.wireguard.config.Config
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class VpnTest : AppTestBase() {
    @After
    fun stopTunnel() = VpnManager.stopVpn()

    private fun vpnView(): View = visible(VpnFragment::class.java)!!.requireView()

    private fun text(id: Int) = vpnView().findViewById<TextView>(id).text.toString()

    /** Taps Connect and, as the user, accepts the system's VPN consent when it is asked. */
    private fun tapConnect() {
        grantNotifications()
        click(vpnView().findViewById(R.id.ConnectButton))
        shadowOf(activity).nextStartedActivityForResult?.let {
            shadowOf(activity).receiveResult(it.intent, Activity.RESULT_OK, null)
        }
    }

    private fun connect() {
        tapConnect()
        waitUntil { shadowOf(app).peekNextStartedService() != null }
        runStartedService<MyVpnService>()
        waitUntil { VpnManager.isRunning }
        settle()
    }

    private fun serviceNotificationText(): String? =
        shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
            .getNotification(MyVpnService.NOTIFICATION_ID)?.extras?.getCharSequence("android.text")?.toString()

    @Test
    fun chosenLocationShowsOnTheVpnTab() {
        signInWithTime()
        launch()
        val dashboard = visible(DashboardFragment::class.java)!!.requireView()
        assertEquals(app.getString(R.string.location_auto_name), text(R.id.LocationText))
        click(dashboard.findViewById(R.id.frame_location))
        val locations = visible(LocationFragment::class.java)!!.requireView()
        waitUntil { findText(locations, "Japan") != null }
        click(findText(locations, "Japan")!!.parent as View)
        assertEquals("JP", AuthPrefs.getSelectedCountry(app).code)
        click(dashboard.findViewById(R.id.frame_vpn))
        assertEquals("Japan", text(R.id.LocationText))
    }

    @Test
    fun connectShowsStatusTrafficAndTheButtonDisconnects() {
        signInWithTime()
        AuthPrefs.setSelectedCountry(app, com.soldemex.quicklink.models.response.CountryItem("Japan", "JP"))
        launch()
        connect()
        assertEquals(app.getString(R.string.vpn_status3), text(R.id.StatusText))
        assertEquals(app.getString(R.string.vpn_ip) + " 127.0.0.1", text(R.id.IpText))
        assertEquals("JP", VpnManager.yourCountryCode)
        waitUntil { serviceNotificationText() == app.getString(R.string.service_up) }
        val peer = VpnManager.statistics!!.peers()[0]
        GoBackend.recordTraffic(peer, 1_500_000, 2_000, System.currentTimeMillis() - 125_000)
        waitUntil { text(R.id.ReciveText).endsWith("1.50 MB") }
        assertTrue(text(R.id.SendText).endsWith("2.00 KB"))
        waitUntil { text(R.id.TimeText).startsWith(app.getString(R.string.vpn_time) + " 2" + app.getString(R.string.vpn_min)) }
        click(vpnView().findViewById(R.id.ConnectButton))
        waitUntil { text(R.id.StatusText) == app.getString(R.string.vpn_status1) }
        runStartedService<MyVpnService>()
        waitUntil { !VpnManager.isRunning && serviceNotificationText() == app.getString(R.string.service_down) }
        assertEquals(app.getString(R.string.vpn_btnStart), vpnView().findViewById<Button>(R.id.ConnectButton).text.toString())
    }

    @Test
    fun monitorDisconnectsWhenNoHandshakeComes() {
        signInWithTime()
        launch()
        connect()
        waitUntil(20) { text(R.id.StatusText) == app.getString(R.string.vpn_status1) }
        runStartedService<MyVpnService>()
        waitUntil { !VpnManager.isRunning }
    }

    @Test
    fun connectIsRefusedWithoutTime() {
        signUp("nora001")
        loginHere("nora001")
        launch()
        tapConnect()
        waitUntil { lastToast() == "No time left, please add time" }
        assertEquals(app.getString(R.string.vpn_status1), text(R.id.StatusText))
        assertFalse(VpnManager.isRunning)
    }

    private fun openChannel(): View {
        click(settingsTab().findViewById(R.id.frame_channel))
        return visible(ChannelFragment::class.java)!!.requireView()
    }

    @Test
    fun turningThePhoneWhileConnectLocationsOrAChannelWaitKeepsThePages() {
        signUp("olga001")
        loginHere("olga001")
        launch()
        turnBeforeTheAnswer { tapConnect() }
        assertEquals(app.getString(R.string.vpn_status1), text(R.id.StatusText))
        turnBeforeTheAnswer { click(visible(DashboardFragment::class.java)!!.requireView().findViewById(R.id.frame_location)) }
        click(visible(DashboardFragment::class.java)!!.requireView().findViewById(R.id.frame_location))
        waitUntil { findText(visible(LocationFragment::class.java)!!.requireView(), "Japan") != null }
        openChannel()
        turnBeforeTheAnswer { click(visible(ChannelFragment::class.java)!!.requireView().findViewById(R.id.getChannelBtn)) }
        click(openChannel().findViewById(R.id.getChannelBtn))
        waitUntil { lastToast() == "No time left, please add time" }
    }

    @Test
    fun connectWithATokenTheServerDoesNotKnowGoesToLogin() {
        AuthPrefs.setToken(app, "ended-session")
        launch()
        turnBeforeTheAnswer { tapConnect() }
        assertEquals("", AuthPrefs.getToken(app))
        tapConnect()
        waitUntil { visible(LoginFragment::class.java) != null }
    }

    @Test
    fun startVpnRefusesABadConfig() {
        VpnManager.init(app, "test")
        assertFalse(VpnManager.startVpn("[Interface]\nPrivateKey = short\n"))
        assertFalse(VpnManager.isRunning)
    }

    @Test
    fun channelPageGetsTheConfigWithItsQrCodeAndCopiesIt() {
        signInWithTime()
        launch()
        val page = openChannel()
        assertEquals(View.GONE, page.findViewById<View>(R.id.currentWrap).visibility)
        click(page.findViewById(R.id.getChannelBtn))
        waitUntil { page.findViewById<View>(R.id.currentWrap).visibility == View.VISIBLE }
        val config = page.findViewById<TextView>(R.id.channelFile).text.toString()
        assertTrue(config.contains("Endpoint = 127.0.0.1:51820"))
        assertEquals(1, Config.parse(ComUtil.stringToInputStream(config)).peers.size)
        assertNotNull((page.findViewById<ImageView>(R.id.channelQrCode).drawable as BitmapDrawable).bitmap)
        click(page.findViewById(R.id.copyBtn))
        val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(config, clipboard.primaryClip!!.getItemAt(0).text.toString())
        click(page.findViewById(R.id.getChannelBtn))
        settle()
        assertEquals(config, page.findViewById<TextView>(R.id.channelFile).text.toString())
    }
}
