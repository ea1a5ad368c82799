/*
 * Holds one record's username, type, whole-number hours and Long time, which default to empty and
 * zero.
 */
package com.soldemex.quicklink.models.response

data class UserRecommendRecordItem(
    var username: String = "",
    var recordtype: String = "",
    var hours: Int = 0,
    var time: Long = 0
)
