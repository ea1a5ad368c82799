/*
 * Response model wrapping a CheckVersionItem with code and message; data defaults to a new empty
 * item.
 */
package com.soldemex.quicklink.models.response

data class CheckVersionData(
    val code: Int = -1,
    val msg: String = "",
    var data: CheckVersionItem = CheckVersionItem()
)
