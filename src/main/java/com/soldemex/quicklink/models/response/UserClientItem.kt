package com.soldemex.quicklink.models.response

/**
 * 客户端列表数据项
 */
data class UserClientItem(var name: String = "", var id: Int = 0, var isCurrent: Boolean = false, var time: Long = 0)
