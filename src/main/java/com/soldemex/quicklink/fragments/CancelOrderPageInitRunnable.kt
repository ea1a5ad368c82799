/*
 * Reruns the fragment's pageInit after a code-0 cancel reply, skipping detached fragments.
 */
package com.soldemex.quicklink.fragments

internal class CancelOrderPageInitRunnable(
    private val fragment:AddTimeFragment
):Runnable{
    override fun run() {
        if (!fragment.isAdded) return
        fragment.pageInit()
    }
}
