package com.soldemex.quicklink

import android.Manifest
import android.app.Application
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.time.Duration
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.robolectric.RuntimeEnvironment
import com.soldemex.quicklink.activities.MainActivity
import com.soldemex.quicklink.common.AuthPrefs
import com.soldemex.quicklink.fragments.DashboardFragment
import com.soldemex.quicklink.fragments.SettingFragment
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stub.QuickLinkServer

/**
 * Starts the server stand-in in-process, points the app at it, and gives the device an ANDROID_ID,
 * as a real device has one.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTestBase {
    lateinit var server: QuickLinkServer
    val app: Application get() = RuntimeEnvironment.getApplication()
    private var controller: ActivityController<MainActivity>? = null
    private var faultyServer: HttpServer? = null
    /**
     * Synchronized because the handler is called on whichever thread threw, such as OkHttp's.
     */
    private val crashes = java.util.Collections.synchronizedList(mutableListOf<Throwable>())
    val activity: MainActivity get() = controller!!.get()

    @Before
    fun startServer() {
        // Port 0 takes any free port, so tests never clash over one.
        server = QuickLinkServer(0)
        System.setProperty("quicklink.apiUrl", server.url())
        // Any fixed id works; it only has to be present.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "0123456789abcdef")
        // On Android an exception that no thread catches ends the app.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes.add(e) }
    }

    @After
    fun stopServer() {
        // Null when the test never launched, so teardown also works for tests that only call the
        // server.
        controller?.pause()?.stop()?.destroy()
        server.stop()
        faultyServer?.stop(0)
        // Fails the test after the fact if any thread threw and nothing caught it.
        assertTrue("uncaught: $crashes", crashes.isEmpty())
    }

    fun launch(): MainActivity {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        settle()
        return activity
    }

    /** Runs the main looper, its clock keeping pace, while OkHttp's answers arrive. */
    fun settle(millis: Long = 400) {
        // Timed by the wall clock, since OkHttp answers on its own threads in real time; each
        // round moves the looper 20 ms and sleeps 20 ms so both clocks keep pace.
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(20)
        }
    }

    /** Turns the device while the server holds back its answers to what was asked; then they arrive. */
    fun turnBeforeTheAnswer(ask: () -> Unit) {
        // The activity is recreated while the lock on server is held, so the requests made in
        // ask() are answered only after the turn.
        synchronized(server) {
            ask()
            controller!!.recreate()
        }
        settle()
    }

    /** Points the app at a faulty server that gives this body to every request. */
    fun serveOnly(body: String) {
        faultyServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { exchange ->
                exchange.sendResponseHeaders(200, body.length.toLong())
                exchange.responseBody.use { it.write(body.toByteArray()) }
            }
            start()
        }
        // From here on the app talks to this server; the other keeps running until teardown.
        System.setProperty("quicklink.apiUrl", "http://127.0.0.1:${faultyServer!!.address.port}")
    }

    fun waitUntil(seconds: Int = 10, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            // idle() runs only tasks already due; it never moves the looper's clock.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        // Runs whatever the step that met the condition posted.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Registers and logs in through the server, as another device would; returns the token. */
    fun signUp(name: String, password: String = "secret1", uid: String = ""): String {
        post("/register", "", "username" to name, "userpwd" to password, "repwd" to password, "uid" to uid)
        return Regex("\"token\":\"([^\"]+)\"").find(post("/login", "", "username" to name, "userpwd" to password))!!.groupValues[1]
    }

    fun post(path: String, token: String, vararg form: Pair<String, String>): String {
        val body = FormBody.Builder().apply { form.forEach { add(it.first, it.second) } }.build()
        // The clientCode marks these calls as another device's, apart from the app's own.
        val request = Request.Builder().url(server.url() + path).header("token", token).header("clientCode", "other-device").post(body).build()
        // A new client per call; body!! throws if the answer has no body.
        return OkHttpClient().newCall(request).execute().use { it.body!!.string() }
    }

    /** A user with the invite reward's hours, logged in on this device. */
    fun signInWithTime(name: String = "alice01"): String {
        // The invite uid of the first user; the second user signs up with it, which gives the
        // first one the reward hours.
        val uid = Regex("\"uid\":\"(\\w+)\"").find(post("/getuserrecommend", signUp(name)))?.groupValues?.get(1)
        signUp(name + "f", uid = uid!!)
        return loginHere(name)
    }

    fun loginHere(name: String, password: String = "secret1"): String {
        val token = Regex("\"token\":\"([^\"]+)\"").find(post("/login", "", "username" to name, "userpwd" to password))!!.groupValues[1]
        // With a stored token, launch() opens the dashboard instead of the login page.
        AuthPrefs.setToken(app, token)
        return token
    }

    fun grantNotifications() = shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)

    fun lastToast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

    fun alertMessage(): String = ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message)!!.text.toString()

    /** Presses a button of the latest dialog, of either AlertDialog class. */
    fun pressDialog(which: Int = DialogInterface.BUTTON_POSITIVE) {
        // A dialog of neither class is left as it is; settle() still runs.
        when (val dialog = ShadowDialog.getLatestDialog()) {
            is AlertDialog -> dialog.getButton(which).performClick()
            is android.app.AlertDialog -> dialog.getButton(which).performClick()
        }
        settle()
    }

    fun click(view: View) {
        view.performClick()
        settle()
    }

    fun clickText(root: View, text: String) = click(findText(root, text)!!)

    fun findText(root: View, text: String): View? {
        // Hidden matches are skipped, and the first shown one depth-first wins.
        if (root is TextView && root.text.toString() == text && root.isShown) return root
        if (root is ViewGroup) for (i in 0 until root.childCount) findText(root.getChildAt(i), text)?.let { return it }
        return null
    }

    /** Taps the dashboard's settings tab; returns the settings page. */
    fun settingsTab(): View {
        click(visible(DashboardFragment::class.java)!!.requireView().findViewById(R.id.frame_settings))
        return visible(SettingFragment::class.java)!!.requireView()
    }

    /** The visible fragment of this class, anywhere in the tree. */
    fun <T : Fragment> visible(cls: Class<T>): T? {
        fun search(fragments: List<Fragment>): Fragment? {
            for (f in fragments) {
                if (f.isVisible && cls.isInstance(f)) return f
                // Only added fragments are searched further, since a fragment not attached throws
                // when asked for its child FragmentManager.
                if (f.isAdded) search(f.childFragmentManager.fragments)?.let { return it }
            }
            return null
        }
        return search(activity.supportFragmentManager.fragments)?.let(cls::cast)
    }

    /** Runs a service that the app started, as Android would. */
    inline fun <reified S : android.app.Service> runStartedService(): S? {
        // Null when the app started no service; otherwise runs onCreate and onStartCommand with
        // flags 0 and startId 1.
        val intent: Intent = shadowOf(app).nextStartedService ?: return null
        return Robolectric.buildService(S::class.java, intent).create().startCommand(0, 1).get()
    }
}
