/*
 * Turns the OkHttp reply to a cancel-order request into a BaseData and acts on it for
 * AddTimeFragment. Network failures, non-2xx statuses and unparseable bodies are synthesized as
 * codes 888, 777 and 666. Every result then goes through one choice: 0 posts a pageInit refresh to
 * the UI thread, 404 calls ComUtil.clearToLogin, and anything else posts a toast of msg. The
 * loading dialog is dismissed first whenever showLoading is set.
 */
package com.soldemex.quicklink.fragments

import android.content.Context
import com.soldemex.quicklink.R
import com.soldemex.quicklink.common.ComUtil
import com.soldemex.quicklink.common.LoadingDialog
import com.soldemex.quicklink.models.response.BaseData
import com.google.gson.Gson
import java.io.IOException
import java.lang.reflect.Type
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class CancelOrderCallback (
    private val showLoading:Boolean,
    private val gson: Gson,
    private val context: Context,
    private val type: Type,
    private val fragment: AddTimeFragment
):Callback{
    override fun onFailure(call: Call, e: IOException) {
        if(showLoading) LoadingDialog.dismiss()
        // The synthesized reply has code 888, so it reaches the else branch and the okhttp_error1
        // text is shown as a toast.
        val result = gson.fromJson<BaseData>("{\"code\":888,\"msg\": \"" + context.getString(R.string.okhttp_error1) + "\"}", type)
        when(result.code){
            0 -> fragment.mainActivity.runOnUiThread(CancelOrderPageInitRunnable(fragment))
            // Unlike the other branches, clearToLogin is called directly on the OkHttp callback
            // thread rather than posted through runOnUiThread.
            404 -> ComUtil.clearToLogin(fragment.mainActivity)
            else -> fragment.mainActivity.runOnUiThread(CancelOrderToastRunnable(fragment,result))
        }
    }

    override fun onResponse(call: Call, response: Response) {
        // use closes the response, and with it the body stream, once this block returns or throws.
        response.use {
            if(showLoading) LoadingDialog.dismiss()
            if (!response.isSuccessful) {
                // Non-2xx statuses become code 777 with the status appended, e.g. a 500 gives a
                // msg ending in ":HTTP 500", which is then toasted.
                val result = gson.fromJson<BaseData>("{\"code\":777, \"msg\": \"" + context.getString(R.string.okhttp_error2) + ":HTTP " + response.code + "\"}", type)
                when(result.code){
                    0 -> fragment.mainActivity.runOnUiThread(CancelOrderPageInitRunnable(fragment))
                    404 -> ComUtil.clearToLogin(fragment.mainActivity)
                    else -> fragment.mainActivity.runOnUiThread(CancelOrderToastRunnable(fragment,result))
                }
            } else {
                try{
                    // A missing body becomes an empty string; Gson then yields null, and reading
                    // its code throws into the catch below.
                    val body = response.body?.string() ?: ""
                    val result = gson.fromJson<BaseData>(body, type)
                    when(result.code){
                        0 -> fragment.mainActivity.runOnUiThread(CancelOrderPageInitRunnable(fragment))
                        404 -> ComUtil.clearToLogin(fragment.mainActivity)
                        else -> fragment.mainActivity.runOnUiThread(CancelOrderToastRunnable(fragment,result))
                    }
                }catch (e:Exception){
                    // Any parse error becomes code 666 with the exception message appended
                    // to the toast text.
                    val result = gson.fromJson<BaseData>("{\"code\":666, \"msg\": " + gson.toJson(context.getString(R.string.okhttp_error3) + ":" + e.message) + "}", type)
                    when(result.code){
                        0 -> fragment.mainActivity.runOnUiThread(CancelOrderPageInitRunnable(fragment))
                        404 -> ComUtil.clearToLogin(fragment.mainActivity)
                        else -> fragment.mainActivity.runOnUiThread(CancelOrderToastRunnable(fragment,result))
                    }
                }

            }
        }
    }
}
