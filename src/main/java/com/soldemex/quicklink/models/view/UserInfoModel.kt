package com.soldemex.quicklink.models.view

import com.soldemex.quicklink.models.response.UserClientItem

/**
 * What the Mine page shows: overdue is -1 for no limit, 0 for no time, else the end time.
 */
data class UserInfoModel(
    val userName: String,
    val maxClientNum: Int,
    val overdue: Long,
    val clients: List<UserClientItem>
)
