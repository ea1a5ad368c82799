/*
 * Holds a status flag, a description and rule strings, which default to false and empty.
 */
package com.soldemex.quicklink.models.response

data class UserRecommendInfoItem(
    var status: Boolean = false,
    var desc: String = "",
    var rules: List<String> = emptyList()
)
