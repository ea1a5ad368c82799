/*
 * Carries a response with a status code, message, price list, pay list and order.
 */
package com.soldemex.quicklink.models.response

/**
 * Every field has a default, so code starts at -1 when not given.
 */
data class PaySettingData(
    val code: Int = -1,
    val msg: String = "",
    var prices: List<PriceInfoItem> = listOf(),
    var pays: List<PayInfoItem> = listOf(),
    var order: OrderInfoItem = OrderInfoItem(),
)
