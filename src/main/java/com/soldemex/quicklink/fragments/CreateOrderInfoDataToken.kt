/*
 * Captures OrderInfoData as a TypeToken type argument for Gson deserialization.
 */
package com.soldemex.quicklink.fragments

import com.soldemex.quicklink.models.response.OrderInfoData
import com.google.gson.reflect.TypeToken

class CreateOrderInfoDataToken : TypeToken<OrderInfoData>() {
}
