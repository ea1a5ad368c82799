package com.soldemex.quicklink.common

import android.app.Dialog
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.TextView
import com.soldemex.quicklink.R

/**
 * One modal loading dialog at a time. dismiss may be called from OkHttp threads, so it posts to the
 * main thread.
 */
object LoadingDialog {
    @Volatile
    private var dialog: Dialog? = null

    fun show(context: Context, text: String) {
        dismiss()
        dialog = Dialog(context).apply {
            setContentView(R.layout.dialog_loading)
            findViewById<TextView>(R.id.loading_text).text = text
            setCancelable(false)
            show()
        }
    }

    fun dismiss() {
        val current = dialog ?: return
        dialog = null
        Handler(Looper.getMainLooper()).post { current.dismiss() }
    }
}
