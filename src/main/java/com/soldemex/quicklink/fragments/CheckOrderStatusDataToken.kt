/*
 * Captures OrderStatusData as a TypeToken type argument for Gson deserialization.
 */
package com.soldemex.quicklink.fragments

import com.soldemex.quicklink.models.response.OrderStatusData
import com.google.gson.reflect.TypeToken

class CheckOrderStatusDataToken : TypeToken<OrderStatusData>() {
}
