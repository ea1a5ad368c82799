/*
 * Mutable version-update details; the strings default to empty and force defaults to false.
 */
package com.soldemex.quicklink.models.response

data class CheckVersionItem(
    var title: String = "",
    var fileUrl: String = "",
    var version: String = "",
    var force: Boolean = false
)
