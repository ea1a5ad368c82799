/*
 * Response model holding two read-only string fields, both defaulting to empty.
 */
package com.soldemex.quicklink.models.response

data class ChannelArItem(
    val a: String = "",
    val r: String = ""
)
