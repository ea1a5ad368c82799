/*
 * Handles the OkHttp reply to an order-status request for AddTimeFragment. Network failures,
 * non-2xx statuses and unparseable bodies are each synthesized into an OrderStatusData with codes
 * 888, 777 and 666. The dispatch acts only on code 404, which clears the session via
 * ComUtil.clearToLogin, and on code 0, which posts a success or close handler chosen by
 * orderStatus. So those synthesized results, and any code-0 reply with another orderStatus, change
 * nothing visible beyond dismissing the loading dialog when showLoading is set.
 */
package com.soldemex.quicklink.fragments

import android.content.Context
import com.soldemex.quicklink.R
import com.soldemex.quicklink.common.ComUtil
import com.soldemex.quicklink.common.LoadingDialog
import com.soldemex.quicklink.models.response.OrderStatusData
import com.google.gson.Gson
import java.io.IOException
import java.lang.reflect.Type
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

// Order status 2 means the order succeeded, 5 means it was closed
class CheckOrderCallback(
    private val showLoading:Boolean,
    private val gson: Gson,
    private val context: Context,
    private val type: Type,
    private val fragment: AddTimeFragment
):Callback{
    override fun onFailure(call: Call, e: IOException) {
        if(showLoading) LoadingDialog.dismiss()
        // Code 888 matches neither branch below, so a network failure is not reported to the user
        // here.
        val result = gson.fromJson<OrderStatusData>("{\"code\":888,\"msg\": \"" + context.getString(R.string.okhttp_error1) + "\"}", type)
        when(result.code){
            404 -> ComUtil.clearToLogin(fragment.mainActivity)
            // Any orderStatus other than 2 or 5 falls through this inner when with no action.
            0 -> when(result.orderStatus){
                2 -> fragment.mainActivity.runOnUiThread(CheckOrderSuccessRunnable(fragment))
                5 -> fragment.mainActivity.runOnUiThread(CheckOrderCloseRunnable(fragment))
            }
        }
    }

    override fun onResponse(call: Call, response: Response) {
        // use closes the response and its body after the block, including when parsing throws.
        response.use {
            if(showLoading) LoadingDialog.dismiss()
            if (!response.isSuccessful) {
                // The HTTP status is folded into msg, e.g. ":HTTP 500", but with code 777 this
                // result is dropped by the when below.
                val result = gson.fromJson<OrderStatusData>("{\"code\":777, \"msg\": \"" + context.getString(R.string.okhttp_error2) + ":HTTP " + response.code + "\"}", type)
                when(result.code){
                    404 -> ComUtil.clearToLogin(fragment.mainActivity)
                    0 -> when(result.orderStatus){
                        2 -> fragment.mainActivity.runOnUiThread(CheckOrderSuccessRunnable(fragment))
                        5 -> fragment.mainActivity.runOnUiThread(CheckOrderCloseRunnable(fragment))
                    }
                }
            } else {
                try{
                    // An absent body parses to null and reading its code throws, landing in the
                    // catch.
                    val body = response.body?.string() ?: ""
                    val result = gson.fromJson<OrderStatusData>(body, type)
                    when(result.code){
                        404 -> ComUtil.clearToLogin(fragment.mainActivity)
                        0 -> when(result.orderStatus){
                            2 -> fragment.mainActivity.runOnUiThread(CheckOrderSuccessRunnable(fragment))
                            5 -> fragment.mainActivity.runOnUiThread(CheckOrderCloseRunnable(fragment))
                        }
                    }
                }catch (e:Exception){
                    // Parse failures become code 666, which, like 888 and 777, leads to no branch.
                    val result = gson.fromJson<OrderStatusData>("{\"code\":666, \"msg\": " + gson.toJson(context.getString(R.string.okhttp_error3) + ":" + e.message) + "}", type)
                    when(result.code){
                        404 -> ComUtil.clearToLogin(fragment.mainActivity)
                        0 -> when(result.orderStatus){
                            2 -> fragment.mainActivity.runOnUiThread(CheckOrderSuccessRunnable(fragment))
                            5 -> fragment.mainActivity.runOnUiThread(CheckOrderCloseRunnable(fragment))
                        }
                    }
                }

            }
        }
    }
}
