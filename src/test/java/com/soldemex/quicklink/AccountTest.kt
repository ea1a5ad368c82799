package com.soldemex.quicklink

import android.content.ClipboardManager
import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.soldemex.quicklink.common.AuthPrefs
import com.soldemex.quicklink.fragments.AddTimeFragment
import com.soldemex.quicklink.fragments.ChannelFragment
import com.soldemex.quicklink.fragments.DashboardFragment
import com.soldemex.quicklink.fragments.LocationFragment
import com.soldemex.quicklink.fragments.LoginFragment
import com.soldemex.quicklink.fragments.MineFragment
import com.soldemex.quicklink.fragments.RecommendFragment
import com.soldemex.quicklink.fragments.RegisterFragment
import com.soldemex.quicklink.fragments.SettingFragment
import com.soldemex.quicklink.fragments.UpdatePasswordDialog
import com.soldemex.quicklink.fragments.VpnFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.time.Duration

class AccountTest : AppTestBase() {
    private fun fill(root: View, vararg fields: Pair<Int, String>) =
        fields.forEach { (id, text) -> root.findViewById<EditText>(id).setText(text) }

    private fun openRegister(): View {
        launch()
        click(visible(LoginFragment::class.java)!!.requireView().findViewById(R.id.tvRegisterHint))
        return visible(RegisterFragment::class.java)!!.requireView()
    }

    private fun register(view: View, name: String, password: String, rePassword: String = password, uid: String = "") {
        fill(view, R.id.etUsername to name, R.id.etPassword to password, R.id.etRePassword to rePassword, R.id.etUID to uid)
        click(view.findViewById(R.id.btnRegister))
    }

    @Test
    fun registerReturnsToLoginAndTheAccountLogsIn() {
        register(openRegister(), "carol01", "pass#12")
        waitUntil { visible(LoginFragment::class.java) != null }
        assertEquals(app.getString(R.string.register_success), lastToast())
        assertTrue(post("/login", "", "username" to "carol01", "userpwd" to "pass#12").contains("\"code\":0"))
    }

    @Test
    fun registerChecksTheFormAndTheServerRefusesATakenNameOrUnknownInvite() {
        signUp("taken01")
        val view = openRegister()
        register(view, "short", "secret1")
        assertEquals(app.getString(R.string.register_tip1), lastToast())
        register(view, "dave0001", "bad pwd")
        assertEquals(app.getString(R.string.register_tip2), lastToast())
        register(view, "dave0001", "secret1", "secret2")
        assertEquals(app.getString(R.string.register_tip3), lastToast())
        register(view, "dave0001", "secret1", uid = "abc")
        assertEquals(app.getString(R.string.register_tip4), lastToast())
        register(view, "taken01", "secret1")
        waitUntil { lastToast() == "That user name is taken" }
        register(view, "dave0001", "secret1", uid = "ZZZZZZZZ")
        waitUntil { lastToast() == "Unknown invite code" }
        assertNotNull(visible(RegisterFragment::class.java))
    }

    @Test
    fun loginStoresTheTokenAndOpensTheDashboard() {
        signUp("erin001")
        launch()
        val view = visible(LoginFragment::class.java)!!.requireView()
        fill(view, R.id.etUsername to "erin001", R.id.etPassword to "secret1")
        click(view.findViewById(R.id.btnLogin))
        waitUntil { visible(DashboardFragment::class.java) != null }
        assertEquals(app.getString(R.string.login_success), lastToast())
        assertTrue(post("/getuserinfo", AuthPrefs.getToken(app)!!).contains("\"username\":\"erin001\""))
    }

    @Test
    fun anUnreadableLoginAnswerIsShown() {
        launch()
        serveOnly("{\"code\":\"x\"}")
        val view = visible(LoginFragment::class.java)!!.requireView()
        fill(view, R.id.etUsername to "erin001", R.id.etPassword to "secret1")
        click(view.findViewById(R.id.btnLogin))
        waitUntil { lastToast()?.startsWith(app.getString(R.string.okhttp_error3) + ":") == true }
    }

    @Test
    fun turningThePhoneWhileLoginOrRegisterWaitsKeepsThePages() {
        signUp("lara001")
        launch()
        turnBeforeTheAnswer {
            val view = visible(LoginFragment::class.java)!!.requireView()
            fill(view, R.id.etUsername to "lara001", R.id.etPassword to "secret1")
            click(view.findViewById(R.id.btnLogin))
        }
        click(visible(LoginFragment::class.java)!!.requireView().findViewById(R.id.tvRegisterHint))
        turnBeforeTheAnswer { register(visible(RegisterFragment::class.java)!!.requireView(), "mona001", "secret1") }
        assertNotNull(visible(RegisterFragment::class.java))
        assertTrue(post("/login", "", "username" to "mona001", "userpwd" to "secret1").contains("\"code\":0"))
    }

    @Test
    fun loginRefusesEmptyFieldsAndAWrongPassword() {
        signUp("erin001")
        launch()
        val view = visible(LoginFragment::class.java)!!.requireView()
        fill(view, R.id.etUsername to "erin001")
        click(view.findViewById(R.id.btnLogin))
        assertEquals(app.getString(R.string.login_tip1), lastToast())
        fill(view, R.id.etPassword to "wrong12")
        click(view.findViewById(R.id.btnLogin))
        waitUntil { lastToast() == "Wrong user name or password" }
        assertTrue(AuthPrefs.getToken(app).isNullOrEmpty())
    }

    @Test
    fun aTokenTheServerNoLongerKnowsReturnsToLogin() {
        AuthPrefs.setToken(app, "ended-token")
        launch()
        click(visible(DashboardFragment::class.java)!!.requireView().findViewById(R.id.frame_location))
        waitUntil { visible(LoginFragment::class.java) != null }
        assertEquals("", AuthPrefs.getToken(app))
    }

    @Test
    fun dashboardTabsSwitchPages() {
        signUp("fred001")
        loginHere("fred001")
        launch()
        val dashboard = visible(DashboardFragment::class.java)!!.requireView()
        click(dashboard.findViewById(R.id.frame_location))
        waitUntil { visible(LocationFragment::class.java)?.view?.let { findText(it, "Japan") } != null }
        assertNull(visible(VpnFragment::class.java))
        click(dashboard.findViewById(R.id.frame_settings))
        assertNotNull(visible(SettingFragment::class.java))
        click(dashboard.findViewById(R.id.frame_vpn))
        assertNotNull(visible(VpnFragment::class.java))
    }

    private fun openSettings(): View {
        launch()
        return settingsTab()
    }

    @Test
    fun settingsDrawerOpensEachPage() {
        signUp("gina001")
        loginHere("gina001")
        val settings = openSettings()
        val title = settings.findViewById<TextView>(R.id.title)
        assertEquals(app.getString(R.string.setting_nav1), title.text.toString())
        assertNotNull(visible(MineFragment::class.java))
        val drawer = settings.findViewById<DrawerLayout>(R.id.drawerLayout)
        click(settings.findViewById(R.id.navToggleBtn))
        // The drawer slides frame by frame, as drawing would move it.
        repeat(40) {
            drawer.computeScroll()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        }
        assertTrue(drawer.isDrawerOpen(GravityCompat.END))
        for ((frame, page) in listOf(R.id.frame_channel to ChannelFragment::class.java, R.id.frame_addTime to AddTimeFragment::class.java,
                R.id.frame_recommend to RecommendFragment::class.java, R.id.frame_mine to MineFragment::class.java)) {
            click(settings.findViewById(frame))
            assertNotNull(page.simpleName, visible(page))
            settle(800)
        }
        assertEquals(app.getString(R.string.setting_nav1), title.text.toString())
    }

    @Test
    fun mineShowsTheAccountAndUnbindsAnotherDevice() {
        signUp("hank001")
        loginHere("hank001")
        openSettings()
        val mine = visible(MineFragment::class.java)!!.requireView()
        waitUntil { mine.findViewById<TextView>(R.id.userName).text.toString() == "hank001" }
        assertEquals(app.getString(R.string.mine_noTime), mine.findViewById<TextView>(R.id.overdue).text.toString())
        assertNotNull(findText(mine, app.getString(R.string.mine_current)))
        clickText(mine, app.getString(R.string.mine_unBind))
        pressDialog()
        waitUntil { lastToast() == app.getString(R.string.mine_unBind_success) }
        waitUntil { findText(mine, app.getString(R.string.mine_unBind)) == null && findText(mine, app.getString(R.string.mine_noUse)) != null }
    }

    @Test
    fun recommendShowsTheInviteCodeAndRecordsAndCopiesTheCode() {
        signInWithTime("ivan001")
        openSettings()
        click(visible(SettingFragment::class.java)!!.requireView().findViewById(R.id.frame_recommend))
        val page = visible(RecommendFragment::class.java)!!.requireView()
        val uid = page.findViewById<TextView>(R.id.uidText)
        waitUntil { uid.text.length == 8 }
        assertEquals("1", page.findViewById<TextView>(R.id.totalUser).text.toString())
        assertEquals("24", page.findViewById<TextView>(R.id.totalHours).text.toString())
        assertEquals(View.GONE, page.findViewById<View>(R.id.noDataPanel).visibility)
        assertNotNull(findText(page, "Invite"))
        click(page.findViewById(R.id.copyBtn))
        val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(uid.text.toString(), clipboard.primaryClip!!.getItemAt(0).text.toString())
        assertEquals(app.getString(R.string.copySuccess), lastToast())
    }

    @Test
    fun turningThePhoneWhileMineRecommendOrThePasswordWaitKeepsThePages() {
        signUp("lily001")
        loginHere("lily001")
        turnBeforeTheAnswer { openSettings() }
        waitUntil { visible(MineFragment::class.java)!!.requireView().findViewById<TextView>(R.id.userName).text.toString() == "lily001" }
        turnBeforeTheAnswer { click(settingsTab().findViewById(R.id.frame_recommend)) }
        click(settingsTab().findViewById(R.id.frame_recommend))
        waitUntil { visible(RecommendFragment::class.java)!!.requireView().findViewById<TextView>(R.id.uidText).text.length == 8 }
        click(settingsTab().findViewById(R.id.frame_udpPwd))
        turnBeforeTheAnswer { changePassword("secret1", "newpass1") }
        assertTrue(post("/login", "", "username" to "lily001", "userpwd" to "newpass1").contains("\"code\":0"))
    }

    private fun changePassword(old: String, new: String, re: String = new) {
        val dialog = activity.supportFragmentManager.findFragmentByTag("updatePwd") as UpdatePasswordDialog
        val view = dialog.requireView()
        fill(view, R.id.oldPasswordEditText to old, R.id.newPasswordEditText to new, R.id.rePasswordEditText to re)
        click(view.findViewById(R.id.okButton))
    }

    @Test
    fun changePasswordChecksTheFormThenEndsTheLogin() {
        signUp("jane001")
        val token = loginHere("jane001")
        click(openSettings().findViewById(R.id.frame_udpPwd))
        changePassword("", "newpass1")
        assertEquals(app.getString(R.string.updPwd_tip1), lastToast())
        changePassword("secret1", "no")
        assertEquals(app.getString(R.string.updPwd_tip2), lastToast())
        changePassword("secret1", "newpass1", "newpass2")
        assertEquals(app.getString(R.string.updPwd_tip3), lastToast())
        changePassword("wrong12", "newpass1")
        waitUntil { lastToast() == "The old password is wrong" }
        changePassword("secret1", "newpass1")
        waitUntil { visible(LoginFragment::class.java) != null }
        assertEquals(app.getString(R.string.updPwd_success), lastToast())
        assertTrue(post("/getuserinfo", token).contains("\"code\":404"))
        assertTrue(post("/login", "", "username" to "jane001", "userpwd" to "newpass1").contains("\"code\":0"))
    }

    @Test
    fun logoutConfirmsThenReturnsToLogin() {
        signUp("kate001")
        loginHere("kate001")
        click(openSettings().findViewById(R.id.frame_logout))
        assertEquals(app.getString(R.string.setting_dialog_message), alertMessage())
        pressDialog()
        waitUntil { visible(LoginFragment::class.java) != null }
        assertEquals("", AuthPrefs.getToken(app))
        assertNull(visible(DashboardFragment::class.java))
    }
}
