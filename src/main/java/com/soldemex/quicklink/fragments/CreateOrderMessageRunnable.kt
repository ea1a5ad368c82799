package com.soldemex.quicklink.fragments

import android.widget.Toast
import com.soldemex.quicklink.models.response.OrderInfoData

/**
 * Shows the result message as a short toast, unless the fragment is no longer attached.
 */
class CreateOrderMessageRunnable(private val fragment: AddTimeFragment, private val result: OrderInfoData): Runnable {
    override fun run() {
        if (!fragment.isAdded) return
        Toast.makeText(fragment.requireContext(), result.msg, Toast.LENGTH_SHORT).show()
    }
}
