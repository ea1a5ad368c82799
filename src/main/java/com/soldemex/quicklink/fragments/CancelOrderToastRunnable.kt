package com.soldemex.quicklink.fragments

import android.widget.Toast
import com.soldemex.quicklink.models.response.BaseData

/**
 * Shows the server or synthesized message, unless the fragment is no longer attached.
 */
internal class CancelOrderToastRunnable(
    private val fragment: AddTimeFragment,
    private val result: BaseData
):Runnable{
    override fun run() {
        if (!fragment.isAdded) return
        Toast.makeText(
            fragment.requireContext(),
            result.msg,
            Toast.LENGTH_SHORT
        ).show()
    }
}
