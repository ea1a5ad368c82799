/*
 * Order details: id, type, address, BigDecimal amount, months and overdue seconds, all mutable and
 * zero or empty by default.
 */
package com.soldemex.quicklink.models.response

import java.math.BigDecimal

data class OrderInfoItem(
    var orderId: Int = 0,
    var orderType: String = "",
    var address: String = "",
    var amount: BigDecimal = BigDecimal.ZERO,
    var months: Int = 0,
    var overdueSeconds: Int = 0,
)
