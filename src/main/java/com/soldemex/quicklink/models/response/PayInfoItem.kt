/*
 * A mutable name and code pair; both default to empty strings.
 */
package com.soldemex.quicklink.models.response

data class PayInfoItem(
    var name: String = "",
    var code: String = ""
)
