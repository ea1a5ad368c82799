/*
 * Passes the created order to setPageData, with null prices and pays, unless the fragment is
 * detached.
 */
package com.soldemex.quicklink.fragments

import com.soldemex.quicklink.models.response.OrderInfoData

class CreateOrderResultRunnable(private val fragment: AddTimeFragment, private val result: OrderInfoData): Runnable {
    override fun run() {
        if (!fragment.isAdded) return
        fragment.setPageData(null, null, result.order)
    }
}
