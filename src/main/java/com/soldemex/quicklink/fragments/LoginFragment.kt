/*
 * Collects a username and password, posts them as a form to the login endpoint, and on a reply
 * with code 0 and a non-empty token stores the token and opens the dashboard. onViewCreated binds
 * the fields and wires the login button and register hint to click listeners. The companion
 * functions forward those clicks to login, or to MainActivity for the register screen. login sends
 * the request asynchronously with OkHttp and turns every outcome (network failure, non-2xx status,
 * parse error or normal reply) into a LoginData object. Each outcome then gets the same
 * token-or-toast handling, posted to the UI thread and guarded by isAdded.
 */
package com.soldemex.quicklink.fragments

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.soldemex.quicklink.R
import com.soldemex.quicklink.activities.MainActivity
import com.soldemex.quicklink.common.AuthPrefs
import com.soldemex.quicklink.common.ComUtil
import com.soldemex.quicklink.common.LoadingDialog
import com.soldemex.quicklink.models.response.LoginData
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.IOException
import java.util.Locale

class LoginFragment : Fragment(R.layout.fragment_login) {

    private lateinit var etUsername: EditText
    private lateinit var etPassword: EditText
    /**
     * Set in onViewCreated and read by onRegisterClick and the request callbacks, so neither may
     * run before the view has been created.
     */
    lateinit var mainActivity : MainActivity

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mainActivity = requireActivity() as MainActivity

        etUsername = view.findViewById(R.id.etUsername)
        etPassword = view.findViewById(R.id.etPassword)

        // 登录按钮
        view.findViewById<Button>(R.id.btnLogin).setOnClickListener(LoginClickListener(this, 0))
        // 注册提示文本
        view.findViewById<TextView>(R.id.tvRegisterHint).setOnClickListener(LoginClickListener(this, 1))
    }

    companion object {
        @JvmStatic
        fun onLoginClick(fragment: LoginFragment, view: View) = fragment.login()

        @JvmStatic
        fun onRegisterClick(fragment: LoginFragment, view: View) = fragment.mainActivity.showFragment(
            RegisterFragment::class.java,
            true
        )
    }

    private fun login() {
        val username = etUsername.text.toString()
        val pwd = etPassword.text.toString()
        // If either field is empty, no request is sent and only the login_tip1 toast appears.
        // Input is not trimmed, so a value made only of spaces counts as filled.
        if (username.isNotEmpty() && pwd.isNotEmpty()) {
            val context = requireContext()
            val params = mapOf(
                "username" to username,
                "userpwd" to pwd
            )
            // The dialog stays up until a callback runs. Each path dismisses it first, before
            // parsing or showing any result.
            LoadingDialog.show(context, getString(R.string.login_loading))

            val token = AuthPrefs.getToken(context)
            val clientCode = ComUtil.getClientCode(context)
            val lang = Locale.getDefault().language
            val client = OkHttpClient()
            val gson = Gson()
            // The TypeToken gives every branch the same LoginData target type for parsing with the
            // shared gson instance.
            val type = object : TypeToken<LoginData>() {}.type

            // post请求
            val showLoading = true
            val formBuilder = FormBody.Builder()
            for ((key, value) in params) {
                formBuilder.add(key, value)
            }
            val requestBody = formBuilder.build()

            val postUrl = ComUtil.getApiUrl() + "/login"
            val requestBuilder = Request.Builder()
                .url(postUrl)
                .apply {
                    // The token header is sent only when a stored token exists and is non-empty.
                    // clientCode and lang go on every request; lang is the device's ISO language
                    // code, such as "en".
                    if (token!=null && !token.isEmpty()) {
                        addHeader("token", token)
                    }
                    addHeader("clientCode", "$clientCode")
                    addHeader("lang", lang)                 // 添加语言标识
                }
                .post(requestBody)

            // enqueue returns at once, and both callbacks run on an OkHttp worker thread. That is
            // why fragment changes and toasts are posted through runOnUiThread and skipped once
            // the fragment is no longer added.
            client.newCall(requestBuilder.build()).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    if (showLoading) LoadingDialog.dismiss()

                    // A network failure becomes a synthetic reply with code 888. The success check
                    // therefore fails and the okhttp_error1 text is shown as a toast.
                    val dataJson1 = """{"code":888,"msg": "${context.getString(R.string.okhttp_error1)}"}"""
                    val dataClass1: LoginData = gson.fromJson(dataJson1, type)
                    var res = false
                    if(dataClass1.code == 0 && dataClass1.token.isNotEmpty()){
                        AuthPrefs.setToken(requireContext(), dataClass1.token)
                        mainActivity.runOnUiThread {
                            if (!isAdded) return@runOnUiThread
                            mainActivity.showFragment(DashboardFragment::class.java)
                            Toast.makeText(requireContext(), getString(R.string.login_success), Toast.LENGTH_SHORT).show()
                        }
                        res = true
                    }
                    if(!res){
                        mainActivity.runOnUiThread {
                            if (!isAdded) return@runOnUiThread
                            Toast.makeText(requireContext(), dataClass1.msg, Toast.LENGTH_SHORT).show()
                        }
                    }
                }

                override fun onResponse(call: Call, response: Response) {
                    // use closes the response on every path out of this block, including the early
                    // return and a thrown exception.
                    response.use {
                        if (showLoading) LoadingDialog.dismiss()
                        // For a non-2xx status the body is never read. The reply becomes code 777
                        // with the status appended (for example "…:HTTP 500"), so it also takes
                        // the toast branch.
                        if (!it.isSuccessful) {
                            val dataJson = """{"code":777, "msg": "${context.getString(R.string.okhttp_error2)}:HTTP ${response.code}"}"""
                            val dataClass: LoginData = gson.fromJson(dataJson, type)
                            var res = false
                            if(dataClass.code == 0 && dataClass.token.isNotEmpty()){
                                AuthPrefs.setToken(requireContext(), dataClass.token)
                                mainActivity.runOnUiThread {
                                    if (!isAdded) return@runOnUiThread
                                    mainActivity.showFragment(DashboardFragment::class.java)
                                    Toast.makeText(requireContext(), getString(R.string.login_success), Toast.LENGTH_SHORT).show()
                                }
                                res = true
                            }
                            if(!res){
                                mainActivity.runOnUiThread {
                                    if (!isAdded) return@runOnUiThread
                                    Toast.makeText(requireContext(), dataClass.msg, Toast.LENGTH_SHORT).show()
                                }
                            }
                            // Exits only the use block, so the response is still closed before the
                            // callback returns.
                            return@use
                        }
                        try {
                            // string() reads and buffers the whole body at once. A parse failure
                            // here lands in the catch block below.
                            val dataJson = it.body?.string() ?: ""
                            val dataClass: LoginData = gson.fromJson(dataJson, type)
                            var res = false
                            // Only code 0 together with a non-empty token counts as success.
                            // Because of the short-circuit, token is not touched for any other
                            // code. The token is saved here on the worker thread, before the
                            // dashboard switch is posted. Any other reply shows the server's msg.
                            if(dataClass.code == 0 && dataClass.token.isNotEmpty()){
                                AuthPrefs.setToken(requireContext(), dataClass.token)
                                mainActivity.runOnUiThread {
                                    if (!isAdded) return@runOnUiThread
                                    mainActivity.showFragment(DashboardFragment::class.java)
                                    Toast.makeText(requireContext(), getString(R.string.login_success), Toast.LENGTH_SHORT).show()
                                }
                                res = true
                            }
                            if(!res){
                                mainActivity.runOnUiThread {
                                    if (!isAdded) return@runOnUiThread
                                    Toast.makeText(requireContext(), dataClass.msg, Toast.LENGTH_SHORT).show()
                                }
                            }
                        } catch (e: Exception) {
                            // gson.toJson quotes and escapes the message, so quotes or backslashes
                            // in the exception text still leave valid JSON. Code 666 then takes
                            // the toast branch.
                            val dataJson1 = """{"code":666, "msg": ${gson.toJson("${context.getString(R.string.okhttp_error3)}:${e.message}")}}"""
                            val dataClass1: LoginData = gson.fromJson(dataJson1, type)
                            var res = false
                            if(dataClass1.code == 0 && dataClass1.token.isNotEmpty()){
                                AuthPrefs.setToken(requireContext(), dataClass1.token)
                                mainActivity.runOnUiThread {
                                    if (!isAdded) return@runOnUiThread
                                    mainActivity.showFragment(DashboardFragment::class.java)
                                    Toast.makeText(requireContext(), getString(R.string.login_success), Toast.LENGTH_SHORT).show()
                                }
                                res = true
                            }
                            if(!res){
                                mainActivity.runOnUiThread {
                                    if (!isAdded) return@runOnUiThread
                                    Toast.makeText(requireContext(), dataClass1.msg, Toast.LENGTH_SHORT).show()
                                }
                            }
                        }
                    }
                }
            })
        } else {
            // Runs on the main thread from the click, so the toast needs no posting.
            Toast.makeText(requireContext(), getString(R.string.login_tip1), Toast.LENGTH_SHORT).show()
        }
    }
}
