/*
 * Shows a failed pay-settings result on the main thread and returns early when the fragment is
 * detached; code 888 opens a dialog, any other code a short toast.
 */
package com.soldemex.quicklink.fragments

import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.soldemex.quicklink.R
import com.soldemex.quicklink.models.response.PaySettingData

class PaySettingMessageRunnable(private val result: PaySettingData, private val fragment: AddTimeFragment): Runnable {
    override fun run() {
        if (!fragment.isAdded) return
        if (result.code == 888) {
            // Network error: offer to reload the page
            val context = fragment.requireContext()
            val msg = result.msg
            val builder = AlertDialog.Builder(context)
            builder.setTitle(context.getString(R.string.network_dialog_title))
            // The dialog text is the result message followed directly by network_dialog_message.
            builder.setMessage(msg + context.getString(R.string.network_dialog_message))
            // Not cancelable, so the dialog closes only through its button, whose
            // ReloadNetworkListener reruns pageInit.
            builder.setCancelable(false)
            builder.setPositiveButton(
                context.getString(R.string.network_dialog_okBtn),
                ReloadNetworkListener(fragment)
            )
            builder.show()
        } else {
            Toast.makeText(fragment.requireContext(), result.msg, Toast.LENGTH_SHORT).show()
        }
    }
}
