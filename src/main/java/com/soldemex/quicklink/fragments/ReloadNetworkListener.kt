/*
 * Dialog button handler that reruns AddTimeFragment.pageInit, ignoring which dialog and button
 * fired.
 */
package com.soldemex.quicklink.fragments

import android.content.DialogInterface

class ReloadNetworkListener (private val fragment: AddTimeFragment): DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface?, i: Int) {
        fragment.pageInit()
    }
}
