/*
 * Launches MainActivity against the server named by -Dquicklink.apiUrl, or else an in-process
 * QuickLinkServer on a free port, and prints the text of each shown TextView with its hint.
 */
package com.soldemex.quicklink

import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.soldemex.quicklink.activities.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stub.QuickLinkServer

/**
 * The README's start: does the host's part (the device's ANDROID_ID, the server stand-in unless
 * -Dquicklink.apiUrl names one), launches MainActivity and prints what the first screen shows.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test
    fun start() {
        // A local server is made, and later stopped, only when no address is given.
        val server = if (System.getProperty("quicklink.apiUrl") == null) QuickLinkServer(0) else null
        server?.let { System.setProperty("quicklink.apiUrl", it.url()) }
        val app = RuntimeEnvironment.getApplication()
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "0123456789abcdef")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // About one second of idling and sleeping lets OkHttp's answers reach the main looper
        // before the screen is read.
        repeat(20) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        println("QuickLink against " + System.getProperty("quicklink.apiUrl") + " shows:")
        // Walks the tree depth first; a hidden view is skipped with all its children, and buttons
        // and edit fields print too, as they are TextViews.
        fun show(view: View) {
            if (!view.isShown) return
            if (view is TextView) println("  [" + view.javaClass.simpleName + "] " + view.text + (view.hint?.let { " (" + it + ")" } ?: ""))
            if (view is ViewGroup) for (i in 0 until view.childCount) show(view.getChildAt(i))
        }
        show(activity.window.decorView)
        server?.stop()
    }
}
