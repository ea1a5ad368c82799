package com.soldemex.quicklink.models.response

/**
 * 用户数据
 */
data class UserInfoData(
    val code: Int = -1,
    val msg: String = "",
    var username: String = "",
    var maxClientNum: Int = 0,
    var overdue: Long = 0L,
    var clients: List<UserClientItem> = emptyList(),
)
