/*
 * Response model pairing a name string with a code string, both defaulting to empty.
 */
package com.soldemex.quicklink.models.response

data class CountryItem(
    val name: String = "",
    val code: String = ""
)
