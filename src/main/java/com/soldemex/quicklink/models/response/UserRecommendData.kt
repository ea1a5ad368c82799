/*
 * Holds a recommendation result with a code, message, totals, info block, and user and record
 * lists; every field has a default, so it can be built with no arguments.
 */
package com.soldemex.quicklink.models.response

data class UserRecommendData(
    val code: Int = -1,
    val msg: String = "",
    var uid: String = "",
    var totalhours: Int = 0,
    var totalusers: Int = 0,
    var info: UserRecommendInfoItem = UserRecommendInfoItem(),
    var users: List<UserRecommendUserItem> = emptyList(),
    var records: List<UserRecommendRecordItem> = ArrayList()
)
