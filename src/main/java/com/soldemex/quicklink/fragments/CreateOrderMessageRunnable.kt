package com.soldemex.quicklink.fragments

import android.widget.Toast
import com.soldemex.quicklink.models.response.OrderInfoData

/**
 * Shows the result message as a short toast; it needs the fragment attached, or requireContext
 * throws.
 */
class CreateOrderMessageRunnable(private val fragment: AddTimeFragment, private val result: OrderInfoData): Runnable {
    override fun run() {
        Toast.makeText(fragment.requireContext(), result.msg, Toast.LENGTH_SHORT).show()
    }
}
