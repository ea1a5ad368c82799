/*
 * Turns the OkHttp response of the pay-settings request into a PaySettingData and applies it to
 * AddTimeFragment. A transport failure, a non-2xx status and a parse or handling error each become
 * synthetic JSON with codes 888, 777 and 666, parsed through the same Gson type as a real body.
 * Code 0 fills prices, pays and order on the page, 404 calls ComUtil.clearToLogin, and other codes
 * go to PaySettingMessageRunnable, which for 888 offers a reload dialog instead of a toast.
 */
package com.soldemex.quicklink.fragments

import android.content.Context
import com.soldemex.quicklink.R
import com.soldemex.quicklink.common.ComUtil
import com.soldemex.quicklink.common.LoadingDialog
import com.soldemex.quicklink.models.response.PaySettingData
import com.google.gson.Gson
import java.io.IOException
import java.lang.reflect.Type
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class PaySettingCallback(
    private val showLoading: Boolean,
    private val gson: Gson,
    private val context: Context,
    private val type: Type,
    private val fragment: AddTimeFragment
): Callback
{
    // No response arrived; code 888 is what makes PaySettingMessageRunnable show the reload dialog
    // rather than a toast.
    override fun onFailure(call: Call, e: IOException) {
        if(showLoading) LoadingDialog.dismiss()
        val paySettingJson = "{\"code\":888,\"msg\": \"" + context.getString(
            R.string.okhttp_error1
        ) + "\"}"
        val result = gson.fromJson<PaySettingData>(paySettingJson, type)
        this.doAfterFailure(result)
    }

    override fun onResponse(call: Call, response: Response) {
        // use closes the response on every branch, and the loading dialog is dismissed before any
        // result is handled.
        response.use {
            if(showLoading) LoadingDialog.dismiss()
            var paySettingJson: String
            var result: PaySettingData
            // A non-2xx status gives code 777 with the status appended, so a 503 yields a message
            // ending in ":HTTP 503".
            if (!it.isSuccessful) {
                paySettingJson = "{\"code\":777, \"msg\": \"" + context.getString(
                    R.string.okhttp_error2
                ) + ":HTTP " + it.code + "\"}"
                result = gson.fromJson<PaySettingData>(paySettingJson, type)
                this.doAfterFailure(result)
            } else {
                try {
                    // An absent body becomes an empty string; Gson returns null for it, the
                    // non-null assignment then throws, and the catch reports code 666 just as for
                    // malformed JSON.
                    val bodyString = it.body?.string() ?: ""
                    result = gson.fromJson<PaySettingData>(bodyString, type)
                    when (result.code) {
                        0 -> {
                            fragment.mainActivity.runOnUiThread(
                                PaySettingResultRunnable(
                                    fragment,
                                    result
                                )
                            )
                        }

                        404 -> {
                            ComUtil.clearToLogin(fragment.mainActivity)
                        }

                        else -> {
                            fragment.mainActivity.runOnUiThread(
                                PaySettingMessageRunnable(
                                    result,
                                    fragment
                                )
                            )
                        }
                    }
                } catch (e: Exception) {
                    // gson.toJson escapes the combined text into a JSON string literal, so quotes
                    // in the exception message cannot break the synthetic JSON.
                    paySettingJson = "{\"code\":666, \"msg\": " + gson.toJson(context.getString(
                        R.string.okhttp_error3
                    ) + ":" + e.message) + "}"
                    result = gson.fromJson<PaySettingData>(paySettingJson, type)
                    this.doAfterFailure(result)
                }
            }
        }

    }

    // Routes by code exactly like the success path in onResponse, posting the UI work to the main
    // thread.
    private fun doAfterFailure(result: PaySettingData) {
        when (result.code) {
            0 -> {
                fragment.mainActivity.runOnUiThread(
                    PaySettingResultRunnable(
                        fragment,
                        result
                    )
                )
            }

            404 -> {
                ComUtil.clearToLogin(fragment.mainActivity)
            }

            else -> {
                fragment.mainActivity.runOnUiThread(
                    PaySettingMessageRunnable(
                        result,
                        fragment
                    )
                )
            }
        }
    }
}
