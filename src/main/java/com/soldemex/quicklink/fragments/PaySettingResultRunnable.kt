/*
 * Fills the page with the returned prices, pays and order through setPageData, skipping the call
 * when the fragment is detached.
 */
package com.soldemex.quicklink.fragments

import com.soldemex.quicklink.models.response.PaySettingData

class PaySettingResultRunnable(private val fragment: AddTimeFragment, private val result: PaySettingData): Runnable {
    override fun run() {
        if (!fragment.isAdded) return
        fragment.setPageData(
            result.prices,
            result.pays,
            result.order
        )
    }
}
