/*
 * Shows a full-screen dialog where the user enters the old password, a new one and its repeat,
 * checks them locally, and posts them as a form to the server's updatepwd endpoint. Views are
 * bound in onViewCreated, and each button gets its own listener object, tagged 0 for cancel and 1
 * for OK. doUpdPwd stops at the first failed check with a toast; otherwise it shows a loading
 * dialog and sends the request asynchronously with OkHttp. Every outcome becomes a BaseData that
 * goes through the same switch on its code: 0 leads to success handling, 404 to
 * ComUtil.clearToLogin, and any other code to a toast of its msg.
 */
package com.soldemex.quicklink.fragments

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import com.soldemex.quicklink.R
import com.soldemex.quicklink.activities.MainActivity
import com.soldemex.quicklink.common.AuthPrefs
import com.soldemex.quicklink.common.ComUtil
import com.soldemex.quicklink.common.LoadingDialog
import com.soldemex.quicklink.models.response.BaseData
import com.google.android.material.textfield.TextInputEditText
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

class UpdatePasswordDialog : DialogFragment(R.layout.dialog_update_password) {
    private lateinit var rePasswordText: TextInputEditText
    private lateinit var newPasswordText: TextInputEditText
    private lateinit var oldPasswordText: TextInputEditText
    private lateinit var okBtn: Button
    private lateinit var cancelBtn: Button
    /**
     * Set from the hosting activity in onViewCreated; the network callbacks use it to run UI work
     * on the main thread and as the argument to clearToLogin.
     */
    internal lateinit var mainActivity: MainActivity

    override fun onStart() {
        super.onStart()
        // Stretches the dialog window to the full screen and removes the default window
        // background, so only the layout's own drawing is visible.
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        dialog?.window?.setBackgroundDrawableResource(android.R.color.transparent)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Throws ClassCastException if the dialog is hosted by any activity other than
        // MainActivity.
        mainActivity = requireActivity() as MainActivity
        oldPasswordText = view.findViewById(R.id.oldPasswordEditText)
        newPasswordText = view.findViewById(R.id.newPasswordEditText)
        rePasswordText = view.findViewById(R.id.rePasswordEditText)
        okBtn = view.findViewById(R.id.okButton)
        cancelBtn = view.findViewById(R.id.cancelButton)
        // The second argument tells the two listeners apart: 0 is passed for the cancel button and
        // 1 for the OK button.
        cancelBtn.setOnClickListener(UpdatePasswordClickListener(this, 0))
        okBtn.setOnClickListener(UpdatePasswordClickListener(this, 1))
    }

    companion object {
        /**
         * JvmStatic exposes these as static methods on the class, so Java code can call them.
         */
        @JvmStatic
        fun onCancelClick(dialog: UpdatePasswordDialog, view: View) = dialog.dismiss()

        @JvmStatic
        fun onOkClick(dialog: UpdatePasswordDialog, view: View) = dialog.doUpdPwd()
    }

    /**
     * Validates the three fields in order, shows a toast and returns at the first failure, then
     * builds a form POST carrying token, clientCode and lang headers and enqueues it.
     */
    private fun doUpdPwd() {
        val olduserpwd = oldPasswordText.text.toString()
        if (olduserpwd.isEmpty()) {
            Toast.makeText(requireContext(), getString(R.string.updPwd_tip1), Toast.LENGTH_SHORT).show()
            return
        }

        val newuserpwd = newPasswordText.text.toString()
        // The new password must be 6 to 12 characters, each a letter, a digit or one of the listed
        // symbols. For example, "abc123" passes, while "abc12" (5 characters) and "abc 123"
        // (contains a space) fail.
        if (newuserpwd.isBlank() || !newuserpwd.matches("^[a-zA-Z0-9!@#\$%^&*()<>.?/]{6,12}$".toRegex())) {
            Toast.makeText(requireContext(), getString(R.string.updPwd_tip2), Toast.LENGTH_SHORT).show()
            return
        }
        val reuserpwd = rePasswordText.text.toString()
        // The comparison is exact and case-sensitive, so "abc123" and "abc123 " do not match.
        if (reuserpwd != newuserpwd) {
            Toast.makeText(requireContext(), getString(R.string.updPwd_tip3), Toast.LENGTH_SHORT).show()
            return
        }
        try {
            val context = requireContext()
            val params = mapOf("olduserpwd" to olduserpwd, "newuserpwd" to newuserpwd, "reuserpwd" to reuserpwd)
            val loadingMsg = getString(R.string.updPwd_loading)

            // The loading dialog is shown before the request starts, and each callback dismisses
            // it before doing anything else.
            LoadingDialog.show(context, loadingMsg)
            val userToken = AuthPrefs.getToken(context)
            val clientCode = ComUtil.getClientCode(context)
            val currentLanguage = Locale.getDefault().language
            val client = OkHttpClient()
            val gson = Gson()
            val dataType = object : TypeToken<BaseData>() {}.type
            val formBuilder = FormBody.Builder()
            for ((key, value) in params) {
                formBuilder.add(key, value)
            }
            val body = formBuilder.build()
            val requestBuilder = Request.Builder().url("${ComUtil.getApiUrl()}/updatepwd")
            // The token header is added only when a token is stored and it is non-empty;
            // clientCode and lang are always sent. The lang value is the device language code,
            // such as "en".
            userToken?.let { if (it.isNotEmpty()) requestBuilder.addHeader("token", it) }
            requestBuilder.addHeader("clientCode", clientCode)
            requestBuilder.addHeader("lang", currentLanguage)
            val request = requestBuilder.post(body).build()
            // OkHttp invokes these callbacks on a worker thread, which is why toasts and dismiss
            // are posted through runOnUiThread.
            client.newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    LoadingDialog.dismiss()
                    // Builds an error object with code 888 and a localized network-error message,
                    // so this path reaches the else branch and shows that message as a toast.
                    val errorDTO = gson.fromJson<BaseData>("""{"code":888,"msg": "${context.getString(R.string.okhttp_error1)}"}""", dataType)
                    when (errorDTO.code) {
                        0 -> mainActivity.runOnUiThread {
                            // The reply can arrive after the dialog has been closed; without this
                            // check, requireContext and getString would throw once the fragment is
                            // detached.
                            if (!isAdded) return@runOnUiThread
                            ComUtil.clearToLogin(mainActivity)
                            Toast.makeText(requireContext(), getString(R.string.updPwd_success), Toast.LENGTH_SHORT).show()
                            dismiss()
                        }
                        // Unlike the other branches, this one calls clearToLogin directly from the
                        // callback thread, with no isAdded check.
                        404 -> ComUtil.clearToLogin(mainActivity)
                        else -> mainActivity.runOnUiThread { if (isAdded) Toast.makeText(requireContext(), errorDTO.msg, Toast.LENGTH_SHORT).show() }
                    }
                }

                override fun onResponse(call: Call, response: Response) {
                    // use closes the response, and with it the body, when the block exits,
                    // including on the error paths.
                    response.use {
                        LoadingDialog.dismiss()
                        if (!response.isSuccessful) {
                            // A non-2xx status is wrapped as code 777; for example, a 500 reply
                            // produces a message that ends in ":HTTP 500".
                            val errorDTO = gson.fromJson<BaseData>(
                                    """{"code":777, "msg": "${context.getString(R.string.okhttp_error2)}:HTTP ${response.code}"}""", dataType)
                            when (errorDTO.code) {
                                0 -> mainActivity.runOnUiThread {
                                    if (!isAdded) return@runOnUiThread
                                    ComUtil.clearToLogin(mainActivity)
                                    Toast.makeText(requireContext(), getString(R.string.updPwd_success), Toast.LENGTH_SHORT).show()
                                    dismiss()
                                }
                                404 -> ComUtil.clearToLogin(mainActivity)
                                else -> mainActivity.runOnUiThread { if (isAdded) Toast.makeText(requireContext(), errorDTO.msg, Toast.LENGTH_SHORT).show() }
                            }
                        } else {
                            try {
                                val responseBody = response.body
                                // A missing body is treated as an empty string; any exception
                                // thrown while reading or parsing the body falls through to the
                                // catch below.
                                val responseData = responseBody?.string() ?: ""
                                val responseDTO = gson.fromJson<BaseData>(responseData, dataType)
                                when (responseDTO.code) {
                                    0 -> mainActivity.runOnUiThread {
                                        if (!isAdded) return@runOnUiThread
                                        ComUtil.clearToLogin(mainActivity)
                                        Toast.makeText(requireContext(), getString(R.string.updPwd_success), Toast.LENGTH_SHORT).show()
                                        dismiss()
                                    }
                                    404 -> ComUtil.clearToLogin(mainActivity)
                                    else -> mainActivity.runOnUiThread { if (isAdded) Toast.makeText(requireContext(), responseDTO.msg, Toast.LENGTH_SHORT).show() }
                                }
                            } catch (e: Exception) {
                                // gson.toJson turns the combined text into a quoted, escaped JSON
                                // string, so quotes in the exception message keep the JSON valid.
                                val errorDTO = gson.fromJson<BaseData>("""{"code":666, "msg": ${gson.toJson("${context.getString(R.string.okhttp_error3)}:${e.message}")}}""", dataType)
                                when (errorDTO.code) {
                                    0 -> mainActivity.runOnUiThread {
                                        if (!isAdded) return@runOnUiThread
                                        ComUtil.clearToLogin(mainActivity)
                                        Toast.makeText(requireContext(), getString(R.string.updPwd_success), Toast.LENGTH_SHORT).show()
                                        dismiss()
                                    }
                                    404 -> ComUtil.clearToLogin(mainActivity)
                                    else -> mainActivity.runOnUiThread { if (isAdded) Toast.makeText(requireContext(), errorDTO.msg, Toast.LENGTH_SHORT).show() }
                                }
                            }
                        }
                    }
                }
            })

        } catch (e: Exception) {
        }
    }
}
