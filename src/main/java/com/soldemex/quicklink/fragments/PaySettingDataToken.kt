/*
 * Gives Gson the PaySettingData Type that PaySettingCallback parses with.
 */
package com.soldemex.quicklink.fragments

import com.soldemex.quicklink.models.response.PaySettingData
import com.google.gson.reflect.TypeToken

class PaySettingDataToken: TypeToken<PaySettingData>()
