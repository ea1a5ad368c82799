/*
 * Handles the OkHttp response of an order-creation request for AddTimeFragment. Every outcome
 * becomes an OrderInfoData: a network failure, a non-2xx status and a parse or handling error are
 * each turned into synthetic JSON with codes 888, 777 and 666, parsed with the same Gson type,
 * while a successful body is parsed as is. Code 0 updates the page, 404 calls
 * ComUtil.clearToLogin, and any other code is shown as a toast. UI work is posted to the main
 * thread because OkHttp calls back on a worker thread.
 */
package com.soldemex.quicklink.fragments

import android.content.Context
import com.soldemex.quicklink.R
import com.soldemex.quicklink.common.ComUtil
import com.soldemex.quicklink.common.LoadingDialog
import com.soldemex.quicklink.models.response.OrderInfoData
import com.google.gson.Gson
import java.io.IOException
import java.lang.reflect.Type
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * showLoading tells whether a LoadingDialog belongs to this call and must be dismissed on every
 * exit path; type is the Gson target type the parsed results are read as.
 */
class CreateOrderCallback(
    private val showLoading: Boolean,
    private val gson: Gson,
    private val context: Context,
    private val type: Type,
    private val fragment: AddTimeFragment
): Callback
{
    // No response arrived, so code 888 with the okhttp_error1 text is built, and it lands in the
    // toast branch of doAfterFailure.
    override fun onFailure(call: Call, e: IOException) {
        if(showLoading) LoadingDialog.dismiss()
        val orderInfoJson = "{\"code\":888,\"msg\": \"" + context.getString(
            R.string.okhttp_error1
        ) + "\"}"
        val result = gson.fromJson<OrderInfoData>(orderInfoJson, type)
        this.doAfterFailure(result)
    }

    override fun onResponse(call: Call, response: Response) {
        // use closes the response, and with it the body, whichever branch runs or throws.
        response.use {
            if(showLoading) LoadingDialog.dismiss()
            var orderInfoJson: String
            var result: OrderInfoData
            // A non-2xx status gives code 777 with the status appended, so a 500 yields a message
            // ending in ":HTTP 500".
            if (!it.isSuccessful) {
                orderInfoJson = "{\"code\":777, \"msg\": \"" + context.getString(
                    R.string.okhttp_error2
                ) + ":HTTP " + it.code + "\"}"
                result = gson.fromJson<OrderInfoData>(orderInfoJson, type)
                this.doAfterFailure(result)
            } else {
                try {
                    // The body can be read only once; a missing body becomes an empty string, Gson
                    // returns null for it, the non-null assignment then throws, and the catch
                    // reports code 666 just as it does for malformed JSON.
                    val bodyString = it.body?.string() ?: ""
                    result = gson.fromJson<OrderInfoData>(bodyString, type)
                    when (result.code) {
                        0 -> {
                            fragment.mainActivity.runOnUiThread(
                                CreateOrderResultRunnable(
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
                                CreateOrderMessageRunnable(
                                    fragment,
                                    result
                                )
                            )
                        }
                    }
                } catch (e: Exception) {
                    // The message is written as an escaped JSON string, so a quote in the
                    // exception message stays text.
                    orderInfoJson = "{\"code\":666, \"msg\": " + gson.toJson(context.getString(
                        R.string.okhttp_error3
                    ) + ":" + e.message) + "}"
                    result = gson.fromJson<OrderInfoData>(orderInfoJson, type)
                    this.doAfterFailure(result)
                }
            }
        }

    }

    // Routes a synthetic result by code just as the success path does: 0 hands the order to
    // CreateOrderResultRunnable, 404 goes to clearToLogin, others to CreateOrderMessageRunnable.
    private fun doAfterFailure(result: OrderInfoData) {
        when (result.code) {
            0 -> {
                fragment.mainActivity.runOnUiThread(
                    CreateOrderResultRunnable(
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
                    CreateOrderMessageRunnable(
                        fragment,
                        result
                    )
                )
            }
        }
    }
}
