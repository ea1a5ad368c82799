/*
 * Captures BaseData as a TypeToken type argument for Gson deserialization.
 */
package com.soldemex.quicklink.fragments

import com.soldemex.quicklink.models.response.BaseData
import com.google.gson.reflect.TypeToken

class CancelOrderBaseDataToken : TypeToken<BaseData>() {
}
