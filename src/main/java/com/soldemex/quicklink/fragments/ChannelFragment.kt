/*
 * Shows the user's channel as a configuration text and a QR code, and lets them copy it or ask the
 * server for one. Both network calls follow the same path: onViewCreated binds the views and calls
 * pageInit, which posts to "/getwgcurrentchannel"; the get-channel button calls
 * getOrCreateChannel, which posts the selected country code to "/getwgchannel". Each call shows
 * the shared LoadingDialog first and dismisses it at the start of its callback on OkHttp's
 * background thread. Every outcome, including local failures, is turned into a ChannelData and
 * routed by its code: 0 goes to setPageData on the UI thread, 404 goes to ComUtil.clearToLogin,
 * and any other code shows a message. The views must be bound in onViewCreated before setPageData
 * or the click listener touches them.
 */
package com.soldemex.quicklink.fragments

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import com.soldemex.quicklink.R
import com.soldemex.quicklink.activities.MainActivity
import com.soldemex.quicklink.common.AuthPrefs
import com.soldemex.quicklink.common.ComUtil
import com.soldemex.quicklink.common.LoadingDialog
import com.soldemex.quicklink.models.response.ChannelData
import com.soldemex.quicklink.models.view.SharedUserInfoViewModel
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.IOException
import java.util.Locale
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * Inflates R.layout.fragment_channel through the Fragment constructor, so the views looked up in
 * onViewCreated come from that layout.
 */
class ChannelFragment : Fragment(R.layout.fragment_channel) {

    private val sharedViewModel: SharedUserInfoViewModel by activityViewModels()

    /**
     * Assigned in onViewCreated and used by the network callbacks to post work with runOnUiThread
     * and to pass to ComUtil.clearToLogin, so no request may start before it is set.
     */
    lateinit var mainActivity: MainActivity

    private lateinit var getChannelBtn: Button
    /**
     * Container for the channel output; setPageData shows it only when the result has a non-empty
     * ip.
     */
    private lateinit var currentWrap: LinearLayout
    private lateinit var copyBtn: TextView
    /**
     * Holds the generated configuration text, and is also where the copy action reads the text it
     * puts on the clipboard.
     */
    private lateinit var channelFile: TextView
    private lateinit var channelQrCode: ImageView

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The cast throws ClassCastException if the fragment is hosted by any activity other than
        // MainActivity.
        mainActivity = requireActivity() as MainActivity

        // 初始化视图组件
        getChannelBtn = view.findViewById(R.id.getChannelBtn)
        currentWrap = view.findViewById(R.id.currentWrap)
        copyBtn = view.findViewById(R.id.copyBtn)
        channelFile = view.findViewById(R.id.channelFile)
        channelQrCode = view.findViewById(R.id.channelQrCode)

        // 设置点击按钮
        copyBtn.setOnClickListener(ChannelClickListener(this, 0))
        // Both buttons share one listener class; the second argument picks the action, 0 for copy
        // and 1 for fetching or creating a channel.
        getChannelBtn.setOnClickListener(ChannelClickListener(this, 1))

        // 第一次进入页面
        pageInit()
    }

    /**
     * Loads the user's current channel with an empty form body, so the request is still sent as a
     * POST and the server relies only on the headers.
     */
    fun pageInit(){
        val context = requireContext()
        val params: Map<String, String> = emptyMap()
        // Shown before the request; each callback dismisses it first, whatever the outcome.
        LoadingDialog.show(context, getString(R.string.channel_pageInit_loading))

        val appToken = AuthPrefs.getToken(context)
        val clientCode = ComUtil.getClientCode(context)
        // Locale.getDefault().language gives the bare language code, for example "en", which is
        // sent as the lang header.
        val language = Locale.getDefault().language

        // 初始化 OkHttpClient 与 Gson 对象
        val client = OkHttpClient()
        val gson = Gson()

        // 指定 result 类型为 ChannelData
        val resultType = object : TypeToken<ChannelData>() {}.type

        // 构造表单请求体（FormBody）
        val formBody = FormBody.Builder().apply {
            params.forEach { (key, value) ->
                add(key, value)
            }
        }.build()

        // 构造请求
        val requestBuilder = Request.Builder()
            .url(ComUtil.getApiUrl() + "/getwgcurrentchannel")

        // The token header is left out entirely when no token is stored, instead of being sent
        // empty.
        if (!appToken.isNullOrEmpty()) {
            requestBuilder.addHeader("token", "$appToken")
        }

        requestBuilder
            .addHeader("clientCode", "$clientCode")
            .addHeader("lang", "$language")

        val request = requestBuilder
            .post(formBody)
            .build()

        // 回调处理
        client.newCall(request).enqueue(object : Callback {
            // Runs on OkHttp's thread when the request cannot complete, such as no connection or a
            // timeout, and builds a synthetic result with code 888 so it passes through the same
            // dispatch as a server reply.
            override fun onFailure(call: Call, e: IOException) {

                LoadingDialog.dismiss()

                val result = gson.fromJson<ChannelData>(
                    "{\"code\":888,\"msg\": \"${context.getString(R.string.okhttp_error1)}\"}",
                    resultType
                )

                // Same dispatch as the server reply below: 0 renders, 404 goes to login, anything
                // else is reported to the user.
                when (result.code) {
                    0 -> {
                        mainActivity.runOnUiThread {
                            setPageData(result)
                        }
                    }

                    404 -> {
                        // The 404 case calls ComUtil.clearToLogin straight from the callback
                        // thread, without runOnUiThread.
                        ComUtil.clearToLogin(mainActivity)
                    }

                    else -> {
                        mainActivity.runOnUiThread {
                            // The reply can arrive after the fragment is detached, and
                            // requireContext would then throw IllegalStateException, so the UI
                            // work is dropped instead.
                            if (!isAdded) return@runOnUiThread
                            // Only code 888 gets a dialog that cannot be dismissed, and its button
                            // calls pageInit again, so the user stays on this dialog until a load
                            // gets past the network failure; other codes show a short toast.
                            if (result.code == 888) {
                                val context = requireContext()
                                AlertDialog.Builder(context).apply {
                                    setTitle(context.getString(R.string.network_dialog_title))
                                    setMessage(result.msg + context.getString(R.string.network_dialog_message))
                                    setCancelable(false)
                                    setPositiveButton(context.getString(R.string.network_dialog_okBtn)) { _, _ ->
                                        pageInit()
                                    }
                                    show()
                                }
                            } else {
                                Toast.makeText(
                                    requireContext(),
                                    result.msg,
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                        }

                    }
                }
            }

            override fun onResponse(call: Call, response: Response) {
                // use closes the response and its body on every path, including the early return
                // and the catch block.
                response.use {
                    LoadingDialog.dismiss()
                    // A non-2xx status becomes code 777 with the status appended; for example HTTP
                    // 500 gives a message ending in ":HTTP 500".
                    if (!response.isSuccessful) {

                        val result = gson.fromJson<ChannelData>(
                            "{\"code\":777, \"msg\": \"" + context.getString(R.string.okhttp_error2) + ":HTTP ${response.code}\"}",
                            resultType
                        )

                        when (result.code) {
                            0 -> {
                                mainActivity.runOnUiThread {
                                    setPageData(result)
                                }
                            }

                            404 -> {
                                ComUtil.clearToLogin(mainActivity)
                            }

                            else -> {
                                mainActivity.runOnUiThread {
                                    if (!isAdded) return@runOnUiThread
                                    if (result.code == 888) {
                                        val context = requireContext()
                                        AlertDialog.Builder(context).apply {
                                            setTitle(context.getString(R.string.network_dialog_title))
                                            setMessage(result.msg + context.getString(R.string.network_dialog_message))
                                            setCancelable(false)
                                            setPositiveButton(context.getString(R.string.network_dialog_okBtn)) { _, _ ->
                                                pageInit()
                                            }
                                            show()
                                        }
                                    } else {
                                        Toast.makeText(
                                            requireContext(),
                                            result.msg,
                                            Toast.LENGTH_SHORT
                                        ).show()
                                    }
                                }
                            }
                        }


                        // Skips body parsing for non-2xx replies; the enclosing use still closes
                        // the response.
                        return
                    }

                    try {
                        // A missing body becomes "", for which Gson's fromJson returns null;
                        // reading result.code then throws, and the catch below reports it as code
                        // 666.
                        val responseBody = response.body?.string() ?: ""
                        val result = gson.fromJson<ChannelData>(responseBody, resultType)

                        when (result.code) {
                            0 -> {
                                mainActivity.runOnUiThread {
                                    setPageData(result)
                                }
                            }

                            404 -> {
                                ComUtil.clearToLogin(mainActivity)
                            }

                            else -> {
                                mainActivity.runOnUiThread {
                                    if (!isAdded) return@runOnUiThread
                                    if (result.code == 888) {
                                        val context = requireContext()
                                        AlertDialog.Builder(context).apply {
                                            setTitle(context.getString(R.string.network_dialog_title))
                                            setMessage(result.msg + context.getString(R.string.network_dialog_message))
                                            setCancelable(false)
                                            setPositiveButton(context.getString(R.string.network_dialog_okBtn)) { _, _ ->
                                                pageInit()
                                            }
                                            show()
                                        }
                                    } else {
                                        Toast.makeText(
                                            requireContext(),
                                            result.msg,
                                            Toast.LENGTH_SHORT
                                        ).show()
                                    }
                                }
                            }
                        }
                    } catch (e: Exception) {
                        // The message goes through gson.toJson so it becomes a quoted, escaped
                        // JSON string, which keeps quotes or backslashes in e.message from
                        // breaking this JSON; a null e.message appears as ":null".
                        val result = gson.fromJson<ChannelData>(
                            "{\"code\":666, \"msg\": " + gson.toJson(context.getString(R.string.okhttp_error3) + ":${e.message}") + "}",
                            resultType
                        )

                        when (result.code) {
                            0 -> {
                                mainActivity.runOnUiThread {
                                    setPageData(result)
                                }
                            }

                            404 -> {
                                ComUtil.clearToLogin(mainActivity)
                            }

                            else -> {
                                mainActivity.runOnUiThread {
                                    if (!isAdded) return@runOnUiThread
                                    if (result.code == 888) {
                                        val context = requireContext()
                                        AlertDialog.Builder(context).apply {
                                            setTitle(context.getString(R.string.network_dialog_title))
                                            setMessage(result.msg + context.getString(R.string.network_dialog_message))
                                            setCancelable(false)
                                            setPositiveButton(context.getString(R.string.network_dialog_okBtn)) { _, _ ->
                                                pageInit()
                                            }
                                            show()
                                        }
                                    } else {
                                        Toast.makeText(
                                            requireContext(),
                                            result.msg,
                                            Toast.LENGTH_SHORT
                                        ).show()
                                    }
                                }

                            }
                        }
                    }
                }
            }
        })
    }

    /**
     * Asks the server for a channel in the country stored by AuthPrefs.getSelectedCountry, sent as
     * the countryCode form field; it is reached through the listener's code 1.
     */
    private fun getOrCreateChannel() {
        val context = requireContext()
        val params: Map<String, String> = mapOf(
            "countryCode" to AuthPrefs.getSelectedCountry(context).code
        )
        // Uses its own loading text but the same shared LoadingDialog that pageInit uses.
        LoadingDialog.show(context, getString(R.string.channel_createOrGet_loading))

        val appToken = AuthPrefs.getToken(context)
        val clientCode = ComUtil.getClientCode(context)
        val language = Locale.getDefault().language

        // 初始化 OkHttpClient 与 Gson 对象
        val client = OkHttpClient()
        val gson = Gson()

        // 指定 result 类型为 ChannelData
        val resultType = object : TypeToken<ChannelData>() {}.type

        // 构造表单请求体（FormBody）
        val formBody = FormBody.Builder().apply {
            params.forEach { (key, value) ->
                add(key, value)
            }
        }.build()

        // 构造请求
        val requestBuilder = Request.Builder()
            .url(ComUtil.getApiUrl() + "/getwgchannel")

        if (!appToken.isNullOrEmpty()) {
            requestBuilder.addHeader("token", "$appToken")
        }

        requestBuilder
            .addHeader("clientCode", "$clientCode")
            .addHeader("lang", "$language")

        val request = requestBuilder
            .post(formBody)
            .build()

        // 回调处理
        client.newCall(request).enqueue(object : Callback {
            // Unlike pageInit, the 888 network failure here only shows a toast; there is no retry
            // dialog, so the user presses the button again to retry.
            override fun onFailure(call: Call, e: IOException) {

                LoadingDialog.dismiss()

                val result = gson.fromJson<ChannelData>(
                    "{\"code\":888,\"msg\": \"${context.getString(R.string.okhttp_error1)}\"}",
                    resultType
                )

                when (result.code) {
                    0 -> {
                        mainActivity.runOnUiThread {
                            setPageData(result)
                        }
                    }

                    404 -> {
                        ComUtil.clearToLogin(mainActivity)
                    }

                    else -> {
                        // Every code other than 0 and 404 in this method, including 888, 777 and
                        // 666, ends in this toast.
                        mainActivity.runOnUiThread {
                            if (!isAdded) return@runOnUiThread
                            Toast.makeText(
                                requireContext(),
                                result.msg,
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    }
                }
            }

            override fun onResponse(call: Call, response: Response) {
                response.use {
                    LoadingDialog.dismiss()
                    // Non-2xx status is mapped to code 777 exactly as in pageInit.
                    if (!response.isSuccessful) {

                        val result = gson.fromJson<ChannelData>(
                            "{\"code\":777, \"msg\": \"" + context.getString(R.string.okhttp_error2) + ":HTTP ${response.code}\"}",
                            resultType
                        )

                        when (result.code) {
                            0 -> {
                                mainActivity.runOnUiThread {
                                    setPageData(result)
                                }
                            }

                            404 -> {
                                ComUtil.clearToLogin(mainActivity)
                            }

                            else -> {
                                mainActivity.runOnUiThread {
                                    if (!isAdded) return@runOnUiThread
                                    Toast.makeText(
                                        requireContext(),
                                        result.msg,
                                        Toast.LENGTH_SHORT
                                    ).show()
                                }
                            }
                        }


                        return
                    }

                    try {
                        // An empty or missing body leads to the 666 path in the catch block, as
                        // described in pageInit.
                        val responseBody = response.body?.string() ?: ""
                        val result = gson.fromJson<ChannelData>(responseBody, resultType)

                        when (result.code) {
                            0 -> {
                                mainActivity.runOnUiThread {
                                    setPageData(result)
                                }
                            }

                            404 -> {
                                ComUtil.clearToLogin(mainActivity)
                            }

                            else -> {
                                mainActivity.runOnUiThread {
                                    if (!isAdded) return@runOnUiThread
                                    Toast.makeText(
                                        requireContext(),
                                        result.msg,
                                        Toast.LENGTH_SHORT
                                    ).show()
                                }
                            }
                        }
                    } catch (e: Exception) {
                        // Read or parse failures become code 666, with the exception message
                        // escaped through gson.toJson.
                        val result = gson.fromJson<ChannelData>(
                            "{\"code\":666, \"msg\": " + gson.toJson(context.getString(R.string.okhttp_error3) + ":${e.message}") + "}",
                            resultType
                        )

                        when (result.code) {
                            0 -> {
                                mainActivity.runOnUiThread {
                                    setPageData(result)
                                }
                            }

                            404 -> {
                                ComUtil.clearToLogin(mainActivity)
                            }

                            else -> {
                                mainActivity.runOnUiThread {
                                    if (!isAdded) return@runOnUiThread
                                    Toast.makeText(
                                        requireContext(),
                                        result.msg,
                                        Toast.LENGTH_SHORT
                                    ).show()
                                }
                            }
                        }
                    }
                }
            }
        })
    }


    /**
     * Touches views, so it must run on the UI thread; every caller here wraps it in runOnUiThread.
     */
    fun setPageData(result: ChannelData) {
        val ip = result.ip
        // A null or empty ip is treated as having no channel; the other fields are not checked
        // before they are passed on.
        if (!ip.isNullOrEmpty()) {
            currentWrap.visibility = View.VISIBLE

            // 组装文件内容
            val wgConfigContent = ComUtil.buildWGChannelFileContent(
                result.privateKey,
                result.address,
                "8.8.8.8",
                result.publicKey,
                "0.0.0.0/0",
                result.ip,
                result.port
            )

            // 填入配置文件
            channelFile.text = wgConfigContent

            // 生成二维码并填入
            val qrBitmap = ComUtil.generateQRCode(wgConfigContent, 400)
            // The QR code encodes the same text shown in channelFile, and ComUtil.generateQRCode
            // is called with 400 as its size argument.
            channelQrCode.setImageBitmap(qrBitmap)
        } else {
            // Only the container is hidden; channelFile keeps any earlier text, and the copy
            // action reads channelFile whether or not it is visible.
            currentWrap.visibility = View.GONE
        }
    }

    /**
     * Each helper builds a new listener with the matching code and calls onClick at once, so it
     * behaves like tapping the button wired in onViewCreated.
     */
    companion object {
        @JvmStatic
        fun onCopyClick(fragment: ChannelFragment, view: View) = ChannelClickListener(fragment, 0).onClick(view)

        @JvmStatic
        fun onGetChannelClick(fragment: ChannelFragment, view: View) = ChannelClickListener(fragment, 1).onClick(view)
    }

    /**
     * Holds a reference to the fragment and uses targetCode to choose the action: 0 copies the
     * configuration text, 1 requests a channel, and any other value does nothing.
     */
    private class ChannelClickListener(
        private val fragment: ChannelFragment,
        private val targetCode: Int
    ) : View.OnClickListener {
        override fun onClick(v: View) {
            when (targetCode) {
                0 -> {
                    // Empty until setPageData has filled the view with a configuration, in which
                    // case the copy is refused with the copyNoData toast.
                    val text = fragment.channelFile.text
                    if (!text.isNullOrEmpty()) {
                        val clipboard =
                            fragment.requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        // Copies the text as plain text under the label "channelFile", replacing
                        // the current primary clip.
                        val clip = ClipData.newPlainText("channelFile", text)
                        clipboard.setPrimaryClip(clip)
                        Toast.makeText(
                            fragment.requireContext(),
                            fragment.getString(R.string.copySuccess),
                            Toast.LENGTH_SHORT
                        ).show()
                    } else {
                        Toast.makeText(
                            fragment.requireContext(),
                            fragment.getString(R.string.copyNoData),
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }

                1 -> {
                    // Runs the request right away on each tap; nothing in this listener blocks a
                    // second request while one is still pending.
                    fragment.getOrCreateChannel()

                }

                else -> {
                    // Unknown codes are ignored, so a listener built with any other number has no
                    // effect.
                    return
                }
            }
        }
    }
}
