/*
 * Response giving an integer order status, which defaults to 0 while the code defaults to -1.
 */
package com.soldemex.quicklink.models.response

data class OrderStatusData(
    val code: Int = -1,
    val msg: String = "",
    var orderStatus: Int = 0,
)
