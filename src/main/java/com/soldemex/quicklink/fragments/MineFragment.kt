/*
 * Loads the signed-in user's profile and bound devices from the server, shows them as cards in a
 * wrapping grid, and lets the user unbind devices other than the current one. onViewCreated binds
 * the views and calls pageInit, which posts to /getuserinfo. The OkHttp callbacks turn every
 * outcome into a UserInfoData and pass it to dispatchUserInfo, which hops to the UI thread and
 * calls setPageData on success. Each unbind button keeps its device id in its view tag.
 * unBindDevice asks for confirmation, sendUnBind posts /removeClient, and dispatchBase reloads the
 * page through pageInit when that succeeds. A LoadingDialog is shown before each request and
 * dismissed on every callback path.
 */
package com.soldemex.quicklink.fragments

import android.app.AlertDialog
import android.content.Context
import android.content.res.Resources
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import com.soldemex.quicklink.R
import com.soldemex.quicklink.activities.MainActivity
import com.soldemex.quicklink.common.AuthPrefs
import com.soldemex.quicklink.common.ComUtil
import com.soldemex.quicklink.common.LoadingDialog
import com.soldemex.quicklink.models.response.BaseData
import com.soldemex.quicklink.models.response.UserInfoData
import com.soldemex.quicklink.models.view.SharedUserInfoViewModel
import com.soldemex.quicklink.models.view.UserInfoModel
import com.google.android.flexbox.FlexboxLayout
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

class MineFragment : Fragment(R.layout.fragment_mine) {
    /**
     * Assigned in onViewCreated and later used for runOnUiThread and clearToLogin, so any callback
     * that fires before that assignment would throw UninitializedPropertyAccessException.
     */
    lateinit var mainActivity: MainActivity
    private lateinit var userNameTv: TextView
    private lateinit var overdueTv: TextView
    private val sharedViewModel: SharedUserInfoViewModel by activityViewModels()
    private lateinit var deviceWrap: FlexboxLayout
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mainActivity = requireActivity() as MainActivity
        deviceWrap=view.findViewById(R.id.deviceWrap)
        userNameTv=view.findViewById(R.id.userName)
        overdueTv=view.findViewById(R.id.overdue)
        // Must run after the lateinit views are assigned, because the success path ends in
        // setPageData, which writes to userNameTv, overdueTv and deviceWrap.
        pageInit()
    }


    /**
     * Builds one fixed-size card with the device name, last time and an icon glyph, plus either an
     * unbind button or a "current" label in the bottom-right corner.
     */
    private fun createDeviceCard(
        context: Context,
        deviceName: String,
        time: String,
        iconUnicode: String,
        isCurrent: Boolean,
        deviceId: Int,
    ): FrameLayout {
        // Fits two cards per row: the screen width, less 16dp of page padding on each side and 8dp
        // of margin on both sides of two cards, is halved; e.g. 1080px at density 3 gives (1080 -
        // 96 - 96) / 2 = 444px per card.
        val width = (Resources.getSystem().displayMetrics.widthPixels - 16.dp(context) * 2 - 8.dp(context) * 2 * 2) / 2

        // 创建根布局 FrameLayout（最外层容器）
        return FrameLayout(context).apply {
            layoutParams = ViewGroup.MarginLayoutParams(
                width,
                120.dp(context)  // 固定高度 120dp
            ).apply {
                setMargins(8.dp(context), 8.dp(context), 8.dp(context), 8.dp(context))
            }
            setBackgroundColor(Color.WHITE)  // 白色背景
            val linearLayout = LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(8.dp(context), 8.dp(context), 8.dp(context), 8.dp(context))
                layoutParams = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
                )

                // 文字区域
                val txtName=TextView(context).apply {
                    text = "ID:$deviceName"
                    textSize = 12f
                    setTextColor(Color.BLACK)  // 黑色
                }
                val txtTime=TextView(context).apply {
                    text = "Time:$time"
                    textSize = 12f
                    setPadding(0, 4.dp(context), 0, 0)
                    setTextColor(Color.BLACK)  // 黑色
                }
                addView(txtName)
                addView(txtTime)
            }

            // 图标组件（fas容器）
            val iconView = TextView(context).apply {
                text = iconUnicode  // 动态设置图标 Unicode
                textSize = 40f
                setTextColor(Color.parseColor("#881064D1"))  // 半透明蓝色
                // The icon text is only meaningful as a glyph from this bundled font; with any
                // other typeface the Unicode code point from getDeviceUnicode would not render as
                // an icon.
                typeface = ResourcesCompat.getFont(context, R.font.fa_solid)  // 自定义字体（需提前导入 FontAwesome fas 字体）
                layoutParams = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    Gravity.BOTTOM or Gravity.START  // 左下角
                ).apply {
                    marginStart = 8.dp(context)  // 左边距 8dp
                    bottomMargin = 8.dp(context)  // 下边距 8dp
                }
            }

            addView(linearLayout)  // 文字区域
            addView(iconView)    // 图标
            // Only devices other than the current one get a clickable unbind button, so the device
            // in use cannot be unbound from this page.
            if(!isCurrent){
                val unBind=TextView(context).apply {
                    text=getString(R.string.mine_unBind)
                    textSize=12f
                    setTextColor(Color.WHITE)
                    setBackgroundColor(Color.parseColor("#2AA9E0"))
                    gravity=Gravity.CENTER
                    layoutParams = FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        Gravity.END or Gravity.BOTTOM
                    ).apply {
                        marginEnd = 10.dp(context)
                        bottomMargin=10.dp(context)
                    }
                    setPadding(12.dp(context),8.dp(context),12.dp(context),8.dp(context))
                    background = GradientDrawable().apply {
                        setColor(Color.parseColor("#2AA9E0"))
                        cornerRadius = 5.dp(context).toFloat()
                    }
                    isClickable = true
                    isFocusable = true
                    // The device id travels with the button in its tag; unBindDevice reads it back
                    // with an Int cast, so the tag must stay an Int.
                    tag=deviceId
                    setOnClickListener {
                        unBindDevice(this)
                    }
                }
                addView(unBind)
            }else{
                val currentTxt=TextView(context).apply {
                    text=getString(R.string.mine_current)
                    textSize=12f
                    setTextColor(Color.parseColor("#1064D1"))
                    gravity=Gravity.CENTER
                    layoutParams = FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        Gravity.END or Gravity.BOTTOM
                    ).apply {
                        marginEnd = 10.dp(context)
                        bottomMargin=10.dp(context)
                    }
                    setPadding(12.dp(context),8.dp(context),12.dp(context),8.dp(context))
                }
                addView(currentTxt)
            }
        }
    }
    /**
     * Placeholder card with the same width, height and margins as a device card, so free slots
     * line up in the same two-column grid.
     */
    private fun createEmptyCard(context: Context): FrameLayout {
        val width = (Resources.getSystem().displayMetrics.widthPixels - 16.dp(context) * 2 - 8.dp(context) * 2 * 2) / 2

        // 创建根布局 FrameLayout（最外层容器）
        return FrameLayout(context).apply {
            layoutParams = ViewGroup.MarginLayoutParams(
                width,
                120.dp(context)  // 固定高度 120dp
            ).apply {
                setMargins(8.dp(context), 8.dp(context), 8.dp(context), 8.dp(context))
            }
            setBackgroundColor(Color.WHITE)  // 白色背景
            val linearLayout = LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(8.dp(context), 8.dp(context), 8.dp(context), 8.dp(context))
                layoutParams = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
                )
                setBackgroundColor(Color.WHITE)
                gravity=Gravity.CENTER
                val txtName = TextView(context).apply {
                    text = getString(R.string.mine_noUse)
                    textSize = 14f
                    setTextColor(Color.BLACK)  // 黑色
                    layoutParams = FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        Gravity.CENTER or Gravity.CENTER
                    )
                }
                addView(txtName)
            }
            addView(linearLayout)
        }
    }
    /**
     * Converts dp to pixels by multiplying by the screen density and truncating, e.g. 10 at
     * density 2.625 is 26.25, which becomes 26px.
     */
    private fun Int.dp(context: Context): Int = (this * context.resources.displayMetrics.density).toInt()

    // 根据设备 ID 前缀选择图标字符
    private fun getDeviceUnicode(deviceId: String): String {
        // The prefix match is case-sensitive, and any name with neither prefix, including an empty
        // one, falls through to the last glyph.
        return when {
            deviceId.startsWith("WIN-") -> "\uF109"
            deviceId.startsWith("AND-") -> "\uF10B"
            else -> "\uf132"
        }
    }
    fun pageInit() {
        val context = requireContext()
        // No form fields are sent, but the request still goes out as a POST with an empty form
        // body; the user is identified only by the headers.
        val data = emptyMap<String, String>()
        // Every callback path below dismisses this dialog before it dispatches a result.
        LoadingDialog.show(context,getString(R.string.mine_pageInit_loading))
        val token = AuthPrefs.getToken(context)
        val clientCode = ComUtil.getClientCode(context)
        val language = Locale.getDefault().language

        // A new OkHttpClient and Gson are created on each call rather than shared.
        val client = OkHttpClient()
        val gson = Gson()
        val responseType = object : TypeToken<UserInfoData>() {}.type

        val formBody = FormBody.Builder().apply {
            data.forEach { (key, value) -> add(key, value) }
        }.build()
        val requestBuilder = Request.Builder().url(ComUtil.getApiUrl() + "/getuserinfo")
        // The token header is added only when a non-empty token is stored, while clientCode and
        // lang are always sent.
        if (!token.isNullOrEmpty()) {
            requestBuilder.addHeader("token", token)
        }
        requestBuilder.addHeader("clientCode", clientCode)
        requestBuilder.addHeader("lang", language)
        val request = requestBuilder.post(formBody).build()


        // 发起 OkHttp 异步请求
        client.newCall(request).enqueue(object : Callback {
            // Runs on an OkHttp worker thread, and a network failure is turned into a synthetic
            // JSON reply with code 888 so dispatchUserInfo can handle every outcome the same way;
            // 888 is the one code that gets the retry dialog.
            override fun onFailure(call: Call, e: IOException) {
                LoadingDialog.dismiss()
                val errorJson =
                    """{"code":888,"msg": "${context.getString(R.string.okhttp_error1)}"}"""
                val errorData: UserInfoData = gson.fromJson(errorJson, responseType)
                dispatchUserInfo(errorData)
            }

            override fun onResponse(call: Call, response: Response) {
                response.use {
                    LoadingDialog.dismiss()
                    // A non-2xx HTTP status becomes code 777, and its message ends with the
                    // status, e.g. ":HTTP 500".
                    if (!response.isSuccessful) {
                        val errJson =
                            """{"code":777, "msg": "${context.getString(R.string.okhttp_error2)}:HTTP ${response.code}"}"""
                        val errBean: UserInfoData = gson.fromJson(errJson, responseType)
                        dispatchUserInfo(errBean)
                    } else {
                        // Reading the body or parsing JSON can throw; any exception is caught and
                        // reported as code 666 instead of reaching the callback thread.
                        try {
                            val responseBody = response.body?.string() ?: ""
                            val bean: UserInfoData = gson.fromJson(responseBody, responseType)
                            dispatchUserInfo(bean)
                        } catch (e: Exception) {
                            val errJson =
                                """{"code":666, "msg": ${gson.toJson("${context.getString(R.string.okhttp_error3)}:${e.message}")}}"""
                            val errBean: UserInfoData = gson.fromJson(errJson, responseType)
                            dispatchUserInfo(errBean)
                        }
                    }
                }
            }
        })

    }

    private fun dispatchUserInfo(data: UserInfoData) {
        when {
            // Callbacks arrive off the main thread, so UI work is posted to it, and the isAdded
            // check skips it if the fragment was detached in the meantime, since requireContext
            // would then throw.
            data.code == 0 -> {
                // 成功，切回主线程，填值
                mainActivity.runOnUiThread {
                    if (!isAdded) return@runOnUiThread
                    setPageData(
                        UserInfoModel(
                            userName = data.username,
                            maxClientNum = data.maxClientNum,
                            overdue = data.overdue,
                            clients = data.clients
                        )
                    )

                }
            }

            // Code 404 is passed straight to ComUtil.clearToLogin with the activity, from the
            // callback thread and without the isAdded check.
            data.code == 404 -> {
                ComUtil.clearToLogin(mainActivity)
            }

            else -> {
                // 出错，切回主线程，网络错误弹重试对话框，其他弹 Toast
                mainActivity.runOnUiThread {
                    if (!isAdded) return@runOnUiThread
                    // A network failure shows a dialog that cannot be cancelled and whose only
                    // button calls pageInit again, so the user can leave it only by retrying.
                    if (data.code == 888) {
                        val context = requireContext()
                        val message = data.msg
                        val builder = androidx.appcompat.app.AlertDialog.Builder(context)
                        builder.setTitle(context.getString(R.string.network_dialog_title))       // 标题
                        builder.setMessage(message + context.getString(R.string.network_dialog_message))    // 内容
                        builder.setCancelable(false)
                        builder.setPositiveButton(context.getString(R.string.network_dialog_okBtn)) { _, _ ->
                            pageInit()
                        }
                        builder.show()
                    } else {
                        Toast.makeText(requireContext(), data.msg, Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }
    }

    /**
     * Runs on the UI thread through dispatchUserInfo; it rebuilds the whole device grid on every
     * call.
     */
    fun setPageData(userInfo : UserInfoModel){
        userNameTv.text=userInfo.userName
        // overdue uses sentinels: -1 shows the no-limit text, 0 shows the no-time text, and any
        // other value is formatted as a local time.
        if(userInfo.overdue==-1L){
            overdueTv.text=getString(R.string.mine_noLimit)
        }else if(userInfo.overdue==0L){
            overdueTv.text=getString(R.string.mine_noTime)
        }else{
            overdueTv.text=ComUtil.formatToLocalTimeString(userInfo.overdue)
        }
        // Clearing first keeps repeated loads, such as a retry or the reload after an unbind, from
        // stacking duplicate cards.
        deviceWrap.removeAllViews()
        userInfo.clients.forEach {
            deviceWrap.addView(
                createDeviceCard(
                requireContext(),
                it.name,
                ComUtil.formatToLocalTimeString(it.time),
                getDeviceUnicode(it.name),
                    it.isCurrent,
                    it.id
            ))
        }
        // 空闲名额用空卡片补齐
        for(i in userInfo.clients.size ..<userInfo.maxClientNum){
            // Fills the half-open range from the client count up to maxClientNum; e.g. 2 clients
            // with a maximum of 5 add 3 empty cards, and if there are as many clients as the
            // maximum or more, the range is empty and no cards are added.
            deviceWrap.addView(createEmptyCard(requireContext()))
        }
    }
    private fun unBindDevice(btn: TextView) {
        // The id comes from the tag set in createDeviceCard; nothing is sent unless the user
        // confirms, and Cancel just closes the dialog.
        val deviceId=btn.tag as Int
        AlertDialog.Builder(requireContext())
            .setTitle(getString(R.string.mine_dialog_title))
            .setMessage(getString(R.string.mine_dialog_message))
            .setPositiveButton(getString(R.string.dialog_okBtn)) { _, _ ->
                sendUnBind(deviceId)
            }
            .setNegativeButton(getString(R.string.dialog_cancelBtn), null)
            .show()
    }
    /**
     * Follows the same request and error-code scheme as pageInit, but posts the device id to
     * /removeClient and parses the reply as BaseData.
     */
    private fun sendUnBind(deviceId: Int) {
        val context = requireContext()
        // The id is sent as a form field named deviceId, in decimal text.
        val data = mapOf("deviceId" to deviceId.toString())
        LoadingDialog.show(context,getString(R.string.mine_unBind_loading))
        val token = AuthPrefs.getToken(context)
        val clientCode = ComUtil.getClientCode(context)
        val language = Locale.getDefault().language

        val client = OkHttpClient()
        val gson = Gson()
        // The three synthetic error replies below (888, 777, 666) have the same shape as in
        // pageInit, so dispatchBase gets a BaseData on every path.
        val responseType = object : TypeToken<BaseData>() {}.type

        // 构造 FormBody
        val formBody = FormBody.Builder().apply {
            data.forEach { (key, value) -> add(key, value) }
        }.build()
        val requestBuilder=Request.Builder().url(ComUtil.getApiUrl() + "/removeClient")
        if (!token.isNullOrEmpty()) {
            requestBuilder.addHeader("token", token)
        }
        requestBuilder.addHeader("clientCode", clientCode)
        requestBuilder.addHeader("lang", language)
        val request =requestBuilder.post(formBody).build()

        // 发起 OkHttp 异步请求
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                LoadingDialog.dismiss()
                val errorJson =
                    """{"code":888,"msg": "${context.getString(R.string.okhttp_error1)}"}"""
                val errorData: BaseData = gson.fromJson(errorJson, responseType)
                dispatchBase(errorData)
            }

            override fun onResponse(call: Call, response: Response) {
                response.use {
                    LoadingDialog.dismiss()
                    if (!response.isSuccessful) {
                        val errJson =
                            """{"code":777, "msg": "${context.getString(R.string.okhttp_error2)}:HTTP ${response.code}"}"""
                        val errBean: BaseData = gson.fromJson(errJson, responseType)
                        dispatchBase(errBean)
                    } else {
                        try {
                            val responseBody = response.body?.string() ?: ""
                            val bean: BaseData = gson.fromJson(responseBody, responseType)
                            dispatchBase(bean)
                        } catch (e: Exception) {
                            val errJson =
                                """{"code":666, "msg": ${gson.toJson("${context.getString(R.string.okhttp_error3)}:${e.message}")}}"""
                            val errBean: BaseData = gson.fromJson(errJson, responseType)
                            dispatchBase(errBean)
                        }
                    }
                }
            }
        })

    }
    /**
     * Like dispatchUserInfo, except that a network failure (888) gets only a Toast, with no retry
     * dialog.
     */
    private fun dispatchBase(data: BaseData) {
        when {
            data.code == 0 -> {
                // 成功，切回主线程，刷新页面
                mainActivity.runOnUiThread {
                    if (!isAdded) return@runOnUiThread
                    // A successful unbind reloads the profile, which shows a new loading dialog
                    // and rebuilds the grid so the removed device becomes an empty slot.
                    pageInit()
                    Toast.makeText(
                        requireContext(),
                        getString(R.string.mine_unBind_success),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }

            // As in dispatchUserInfo, 404 goes to clearToLogin from the callback thread.
            data.code == 404 -> {
                ComUtil.clearToLogin(mainActivity)
            }


            else -> {
                // 出错，切回主线程，弹 Toast
                mainActivity.runOnUiThread {
                    if (!isAdded) return@runOnUiThread
                    // Any other code shows the server's or the synthetic message as a short Toast,
                    // and the device list is left unchanged.
                    Toast.makeText(requireContext(), data.msg, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
}
