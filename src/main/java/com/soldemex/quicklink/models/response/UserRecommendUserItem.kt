/*
 * Holds one user entry's username and Long time, which default to empty and zero.
 */
package com.soldemex.quicklink.models.response

data class UserRecommendUserItem(
    var username: String = "",
    var time: Long = 0
)
