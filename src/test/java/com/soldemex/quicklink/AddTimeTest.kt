/*
 * Drives the add-time page through MainActivity against the in-process QuickLinkServer. Each test
 * registers and logs in owen001, opens the page from the settings tab and waits for its three
 * prices. createOrder then picks the first price and pay method and confirms, and orderId reads
 * the new order back from the server with the stored token. passSeconds moves only the main
 * looper's clock, which runs the page's countdown and status checks, while Thread.sleep lets real
 * time pass, as the 2100 ms sleeps after setOrderSeconds(2) do.
 */
package com.soldemex.quicklink

import android.content.ClipboardManager
import android.content.Context
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import com.soldemex.quicklink.fragments.AddTimeFragment
import com.soldemex.quicklink.fragments.MineFragment
import com.soldemex.quicklink.fragments.SettingFragment
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class AddTimeTest : AppTestBase() {
    /**
     * Set by openAddTime; orderId and the direct posts use it, so they throw if called before the
     * page is opened.
     */
    private lateinit var token: String

    private fun openAddTime(): View {
        signUp("owen001")
        token = loginHere("owen001")
        launch()
        click(settingsTab().findViewById(R.id.frame_addTime))
        val page = visible(AddTimeFragment::class.java)!!.requireView()
        // Prices arrive from the server after the page shows, so choosing one any earlier would
        // find no buttons.
        waitUntil { page.findViewById<RadioGroup>(R.id.priceWrap).childCount == 3 }
        return page
    }

    /**
     * Clicks the button at that index without running the looper; the choices are checked only
     * when create is pressed, as the two tips show.
     */
    private fun choose(page: View, group: Int, index: Int) =
        (page.findViewById<RadioGroup>(group).getChildAt(index) as RadioButton).performClick()

    private fun createOrder(page: View) {
        choose(page, R.id.priceWrap, 0)
        choose(page, R.id.payWrap, 0)
        click(page.findViewById(R.id.createOrderBtn))
        // Confirms the dialog that the create button shows before the order is placed.
        pressDialog()
        waitUntil { page.findViewById<View>(R.id.currentOrderPanel).visibility == View.VISIBLE }
    }

    /**
     * Takes the digits after "orderId": in the pay-setting answer; the !! fails the test when the
     * answer holds no order id.
     */
    private fun orderId() = Regex("\"orderId\":(\\d+)").find(post("/getpaysetting", token))!!.groupValues[1].toInt()

    /**
     * Runs the main looper's tasks due within that many seconds of its clock, without waiting in
     * real time.
     */
    private fun passSeconds(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    @Test
    fun pageShowsPricesAndPayMethods() {
        val page = openAddTime()
        val prices = page.findViewById<RadioGroup>(R.id.priceWrap)
        assertEquals("1 month  5.00 (0.17" + app.getString(R.string.addTime_eachDay) + ")", (prices.getChildAt(0) as RadioButton).text.toString())
        assertEquals("Bitcoin", (page.findViewById<RadioGroup>(R.id.payWrap).getChildAt(1) as RadioButton).text.toString())
        assertEquals(View.GONE, page.findViewById<View>(R.id.currentOrderPanel).visibility)
    }

    @Test
    fun createOrderNeedsBothChoicesThenShowsTheOrder() {
        val page = openAddTime()
        // Pressing create with nothing chosen, then with only a price, gives the two tips in turn.
        click(page.findViewById(R.id.createOrderBtn))
        assertEquals(app.getString(R.string.addTime_createOrder_Tip1), lastToast())
        choose(page, R.id.priceWrap, 1)
        click(page.findViewById(R.id.createOrderBtn))
        assertEquals(app.getString(R.string.addTime_createOrder_Tip2), lastToast())
        choose(page, R.id.payWrap, 0)
        click(page.findViewById(R.id.createOrderBtn))
        assertEquals(app.getString(R.string.addTime_dialog_message), alertMessage())
        pressDialog()
        waitUntil { page.findViewById<View>(R.id.currentOrderPanel).visibility == View.VISIBLE }
        assertEquals(View.GONE, page.findViewById<View>(R.id.createOrderPanel).visibility)
        assertEquals("12.00 USDT", page.findViewById<TextView>(R.id.amountText).text.toString())
        val address = page.findViewById<TextView>(R.id.addressText).text.toString()
        assertTrue(address.startsWith("USDT-"))
        // The countdown reads hours, minutes and seconds, as the 00:00:00 in
        // orderOutOfTimeClosesAndThePageReloads shows, so "00:1" means ten to nineteen minutes
        // left.
        assertTrue(page.findViewById<TextView>(R.id.countdownText).text.startsWith("00:1"))
        click(page.findViewById(R.id.copyBtn))
        val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(address, clipboard.primaryClip!!.getItemAt(0).text.toString())
    }

    @Test
    fun paidOrderIsSeenByTheNextCheckAndAddsTime() {
        val page = openAddTime()
        createOrder(page)
        // Marked paid on the server only; ten looper seconds then let the page's own check notice
        // it.
        server.markPaid(orderId())
        passSeconds(10)
        waitUntil { lastToast() == app.getString(R.string.addTime_orderStatus_success) }
        waitUntil { visible(MineFragment::class.java) != null }
        // overdue is in epoch seconds and must lie more than 29 days (29 × 86400 s) past now, so
        // the one-month price added time.
        assertTrue(Regex("\"overdue\":(\\d+)").find(post("/getuserinfo", token))!!.groupValues[1].toLong() > System.currentTimeMillis() / 1000 + 29 * 86400)
        val mine = visible(MineFragment::class.java)!!.requireView()
        waitUntil { mine.findViewById<TextView>(R.id.overdue).text.toString() != app.getString(R.string.mine_noTime) }
        waitUntil { page.findViewById<View>(R.id.createOrderPanel).visibility == View.VISIBLE }
    }

    @Test
    fun cancelClosesTheOrder() {
        val page = openAddTime()
        createOrder(page)
        val id = orderId()
        click(page.findViewById(R.id.cancelOrderBtn))
        waitUntil { page.findViewById<View>(R.id.createOrderPanel).visibility == View.VISIBLE }
        // A cancelled order reads back with orderStatus 5.
        assertTrue(post("/checkorder", token, "orderId" to id.toString()).contains("\"orderStatus\":5"))
    }

    @Test
    fun orderOutOfTimeClosesAndThePageReloads() {
        // Orders on the server last two seconds; the 2100 ms sleep lets that pass in real time,
        // and six looper seconds then let the page see it.
        server.setOrderSeconds(2)
        val page = openAddTime()
        createOrder(page)
        val id = orderId()
        Thread.sleep(2100)
        passSeconds(6)
        waitUntil { page.findViewById<View>(R.id.createOrderPanel).visibility == View.VISIBLE }
        assertEquals("00:00:00", page.findViewById<TextView>(R.id.countdownText).text.toString())
        assertTrue(post("/checkorder", token, "orderId" to id.toString()).contains("\"orderStatus\":5"))
    }

    @Test
    fun anUnreadableOrderAnswerIsShown() {
        val page = openAddTime()
        // From here every request is answered with this one body, so the create request gets an
        // answer the app cannot read and it toasts okhttp_error3 with a detail after a colon.
        serveOnly("{\"code\":\"x\"}")
        choose(page, R.id.priceWrap, 0)
        choose(page, R.id.payWrap, 0)
        click(page.findViewById(R.id.createOrderBtn))
        pressDialog()
        waitUntil { lastToast()?.startsWith(app.getString(R.string.okhttp_error3) + ":") == true }
    }

    @Test
    fun turningThePhoneWhileThePageLoadsOrAfterTheCountdownEndsKeepsThePage() {
        server.setOrderSeconds(2)
        signUp("owen001")
        loginHere("owen001")
        launch()
        // The first open is answered only after the activity is recreated, so the page is opened
        // again on the new activity.
        turnBeforeTheAnswer { click(settingsTab().findViewById(R.id.frame_addTime)) }
        click(settingsTab().findViewById(R.id.frame_addTime))
        val page = visible(AddTimeFragment::class.java)!!.requireView()
        waitUntil { page.findViewById<RadioGroup>(R.id.priceWrap).childCount == 3 }
        createOrder(page)
        // Turns the device while the two-second countdown ends within these three looper seconds;
        // the page must still open afterwards.
        turnBeforeTheAnswer { passSeconds(3) }
        passSeconds(3)
        click(settingsTab().findViewById(R.id.frame_addTime))
        assertNotNull(visible(AddTimeFragment::class.java))
    }

    @Test
    @Suppress("DEPRECATION")
    fun outOfTimeOfflineReloadsWhenThePageIsShownAgain() {
        server.setOrderSeconds(2)
        val page = openAddTime()
        createOrder(page)
        val connectivity = shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
        val network = (app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo
        connectivity.setActiveNetworkInfo(null)
        Thread.sleep(2100)
        passSeconds(6)
        settle()
        // Offline when the order ran out, the page marks itself for reload and keeps the order
        // panel showing instead of reloading.
        assertTrue(visible(AddTimeFragment::class.java)!!.reloadPageInit)
        assertEquals(View.VISIBLE, page.findViewById<View>(R.id.currentOrderPanel).visibility)
        connectivity.setActiveNetworkInfo(network)
        val settings = visible(SettingFragment::class.java)!!.requireView()
        // Leaving for the mine page and coming back shows the add-time page again, which now
        // reloads online.
        click(settings.findViewById(R.id.frame_mine))
        click(settings.findViewById(R.id.frame_addTime))
        waitUntil { page.findViewById<View>(R.id.createOrderPanel).visibility == View.VISIBLE }
        assertNotNull(visible(AddTimeFragment::class.java))
    }
}
