package com.soldemex.quicklink.models.response

import java.math.BigDecimal

/**
 * 价格信息
 */
data class PriceInfoItem(
    var name: String = "",
    var amount: BigDecimal = BigDecimal.ZERO,
    var months: Int = 0,
)
