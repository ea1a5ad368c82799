/*
 * Registers a new account from this screen's form. register() checks the inputs locally, shows a
 * loading dialog and posts the form asynchronously with OkHttp. Transport failures, HTTP errors
 * and unreadable bodies are each turned into a BaseData with its own code, so every outcome
 * reaches handleResult. handleResult then acts on the UI thread. onViewCreated must run first,
 * since it sets mainActivity and the text fields that the other methods read.
 */
package com.soldemex.quicklink.fragments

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
import com.soldemex.quicklink.models.response.BaseData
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

class RegisterFragment : Fragment(R.layout.fragment_register) {
    /**
     * Public so the companion functions can reach it; handleResult uses it from OkHttp's
     * background thread to post work to the UI thread.
     */
    lateinit var mainActivity: MainActivity
    private lateinit var etUsername: EditText
    private lateinit var etPassword: EditText
    private lateinit var etRePassword: EditText
    private lateinit var etUID: EditText

    /**
     * Checks run in order, and the first failing one shows its toast and returns before any
     * network work.
     */
    private fun register() {
        val username = etUsername.text.toString()
        val password = etPassword.text.toString()
        val rePassword = etRePassword.text.toString()
        val uid = etUID.text.toString()
        // Requires 6 to 12 ASCII letters or digits, so "abc12" fails on length and "abc_123" fails
        // on the underscore.
        if (username.isBlank() || !"^[a-zA-Z0-9]{6,12}$".toRegex().matches(username)){
            Toast.makeText(requireContext(), getString(R.string.register_tip1), Toast.LENGTH_SHORT).show()
            return
        }
        // The escaped dollar signs are literal, so "$" is allowed and the pattern still ends with
        // an end anchor; spaces are rejected.
        if (password.isBlank() || !"^[a-zA-Z0-9!@#\$%^&*()<>.?/]{6,12}\$".toRegex().matches(password)){
            Toast.makeText(requireContext(), getString(R.string.register_tip2), Toast.LENGTH_SHORT).show()
            return
        }
        if (rePassword != password){
            Toast.makeText(requireContext(), getString(R.string.register_tip3), Toast.LENGTH_SHORT).show()
            return
        }
        // UID is optional: a blank value skips the check, otherwise it must be exactly 8 uppercase
        // letters or digits ("AB12CD34" passes, "ab12cd34" fails).
        if (uid.isNotBlank() && !"^[A-Z0-9]{8}$".toRegex().matches(uid)){
            Toast.makeText(requireContext(), getString(R.string.register_tip4), Toast.LENGTH_SHORT).show()
            return
        }
        try {
            // Captured here because the callbacks call context.getString after the request
            // returns, when requireContext() would throw if the fragment had detached.
            val context = requireContext()
            val postData = mapOf(
                "username" to username,
                "userpwd" to password,
                "repwd" to rePassword,
                "uid" to uid,
            )
            // Both callback paths dismiss this dialog before handling the result.
            LoadingDialog.show(context, getString(R.string.register_loading))
            val token = AuthPrefs.getToken(context)
            val clientCode = ComUtil.getClientCode(context)
            val lang = Locale.getDefault().language
            val client = OkHttpClient()
            val gson = Gson()
            // Shared by every fromJson call below, including the synthetic error objects.
            val dataType = object : TypeToken<BaseData>() {}.type
            val formBody = FormBody.Builder().apply {
                postData.forEach { (key, value) -> add(key, value) }
            }.build()
            val request = Request.Builder()
                .url(ComUtil.getApiUrl() + "/register").apply {
                    // The token header is sent only when a token is stored; clientCode and lang
                    // are always sent.
                    if (!token.isNullOrEmpty()) addHeader("token", token)
                    addHeader("clientCode", clientCode)
                    addHeader("lang", lang)
                }
                .post(formBody)
                .build()

            // enqueue returns at once and runs the callbacks on an OkHttp worker thread.
            client.newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    LoadingDialog.dismiss()
                    // Code 888 marks a transport failure, 777 a non-2xx status (e.g. ":HTTP 500"
                    // appended) and 666 a body that could not be read or handled.
                    val jsonStr = "{\"code\":888,\"msg\": \"${context.getString(R.string.okhttp_error1)}\"}"
                    val data = gson.fromJson<BaseData>(jsonStr, dataType)
                    handleResult(data)
                }
                override fun onResponse(call: Call, response: Response) {
                    // use closes the response whichever branch runs.
                    response.use {
                        LoadingDialog.dismiss()
                        if (!response.isSuccessful) {
                            val jsonStr = "{\"code\":777, \"msg\": \"${context.getString(R.string.okhttp_error2)}:HTTP ${response.code}\"}"
                            val data = gson.fromJson<BaseData>(jsonStr, dataType)
                            handleResult(data)
                        } else {
                            try {
                                // Any exception thrown while reading, parsing or handling the body
                                // falls to the catch below.
                                val bodyStr = response.body?.string() ?: ""
                                val data = gson.fromJson<BaseData>(bodyStr, dataType)
                                handleResult(data)
                            } catch (e: Exception) {
                                // gson.toJson quotes and escapes the message, so quotes in the
                                // exception text keep the JSON valid.
                                val jsonStr = "{\"code\":666, \"msg\": ${gson.toJson("${context.getString(R.string.okhttp_error3)}:${e.message}")}}"
                                val data = gson.fromJson<BaseData>(jsonStr, dataType)
                                handleResult(data)
                            }
                        }
                    }
                }
            })
        } catch (e: Exception) {
            // Failures while building the request are ignored
        }
    }

    /**
     * Code 0 returns to login and shows a success toast, 404 returns to login, and any other code
     * shows the server or synthetic message.
     */
    private fun handleResult(data: BaseData){
        when(data.code){
            0 -> {
                mainActivity.runOnUiThread {
                    if (!isAdded) return@runOnUiThread
                    ComUtil.clearToLogin(mainActivity)
                    Toast.makeText(mainActivity, getString(R.string.register_success), Toast.LENGTH_SHORT).show()
                }
            }
            404 -> {
                // Unlike the other branches, this is not posted to the UI thread and runs on the
                // calling callback thread.
                ComUtil.clearToLogin(mainActivity)
            }
            else -> {
                mainActivity.runOnUiThread {
                    // The posted block runs later, and shows nothing if the fragment has been
                    // detached by then.
                    if (!isAdded) return@runOnUiThread
                    Toast.makeText(requireContext(), data.msg, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Set before the views are wired because handleResult and the companion functions depend
        // on it; the cast fails if the host is not MainActivity.
        mainActivity = requireActivity() as MainActivity
        super.onViewCreated(view, savedInstanceState)
        val btnRegister = view.findViewById<Button>(R.id.btnRegister)
        etUsername = view.findViewById(R.id.etUsername)
        etPassword = view.findViewById(R.id.etPassword)
        etRePassword = view.findViewById(R.id.etRePassword)
        etUID = view.findViewById(R.id.etUID)
        // Both clickable views use the same listener type, distinguished by the second argument: 0
        // for the register button and 1 for the login hint.
        btnRegister.setOnClickListener(RegisterClickListener(this, 0))
        val tvLoginHint = view.findViewById<TextView>(R.id.tvLoginHint)
        tvLoginHint.setOnClickListener(RegisterClickListener(this, 1))
    }

    /**
     * Static entry points that take the fragment and the clicked view; the view argument is not
     * used.
     */
    companion object {
        @JvmStatic
        fun onRegisterClick(fragment: RegisterFragment, view: View) = fragment.register()

        @JvmStatic
        fun onLoginHintClick(fragment: RegisterFragment, view: View) =
            fragment.mainActivity.showFragment(LoginFragment::class.java, true)
    }
}
