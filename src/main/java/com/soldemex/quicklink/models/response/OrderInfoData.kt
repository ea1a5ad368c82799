/*
 * Order response wrapping one OrderInfoItem; by default it holds an item built with its own
 * defaults.
 */
package com.soldemex.quicklink.models.response

data class OrderInfoData(
    val code: Int = -1,
    val msg: String = "",
    var order: OrderInfoItem = OrderInfoItem(),
)
