/*
 * Posted when a polled order reports a closed status: if the fragment is still attached, it reruns
 * pageInit and shows the close-status toast.
 */
package com.soldemex.quicklink.fragments

import android.widget.Toast
import com.soldemex.quicklink.R

internal class CheckOrderCloseRunnable(
    private val fragment:AddTimeFragment
)
    :Runnable{
    override fun run() {
        if (!fragment.isAdded) return
        fragment.pageInit()
        Toast.makeText(
            fragment.requireContext(),
            fragment.getString(R.string.addTime_orderStatus_close),
            Toast.LENGTH_SHORT
        ).show()
    }
}
