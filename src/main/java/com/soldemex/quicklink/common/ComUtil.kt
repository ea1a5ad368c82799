/*
 * Gathers shared helpers for the app's screens and networking: reversible string decoding, RSA
 * encryption of a device identifier, time and QR formatting, tunnel config text, dialogs, asset
 * loading and fragment switching. The network path runs postForm → getClientCode →
 * encryptWithRSAPublicKey → decryptHex, so every request carries a freshly encrypted, hashed
 * device ID beside the stored token and the locale language. postForm resolves each request
 * against getApiUrl and always reports to its callback with an object of the caller's type,
 * including on failure. clearToLogin and showFragment both drive a FragmentManager and commit with
 * state loss allowed.
 */
package com.soldemex.quicklink.common

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.provider.Settings
import android.util.Base64
import android.util.Log
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.soldemex.quicklink.R
import com.soldemex.quicklink.activities.MainActivity
import com.soldemex.quicklink.fragments.LoginFragment
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import java.io.ByteArrayInputStream
import java.io.IOException
import java.io.InputStream
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.PublicKey
import java.security.spec.X509EncodedKeySpec
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import javax.crypto.Cipher
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

object ComUtil {

    private fun encryptWithRSAPublicKey(data: String): String {
        // The text recovered by decryptHex is handled as PEM: the header and footer markers and
        // line breaks are stripped so only the Base64 body is left to decode into X.509 key bytes.
        val pemStr =
            decryptHex("e2000000e2000000f20000000300000023000000a400000025000000c5000000b600000058000000970000000e000000e3100000bb100000ea200000424000000860000083a000000a0100002ba10000b1b20000c5540000e1070000d45b0000e3521000e5ad1000f4ff2000d79d4000209d7000172bc00062b8410074d31200b28c530015507500a0dcc800ef1d3e00bbe9071009074520d0f05c30c3f791605dd8ed903ac08ff0e0a96d91426aec92bbf35a346d5e37d61152911b28a0d8e126f26afc2b9333ee7c869ddb922ac0ca6aa06e9698ca2f51cf6b8df78336bc593e914a518ec7f6ba1769311c113138c6659a69d222cb91a9b2560b7cdf02ac160e58a792fb6a44b804c2fb4b092d300438ef2c4f0e0d6c4361fc98921af905e59ae6ad789cd0b26ef0c750e6eb980345e550632ccbe86661eb39c98dc32230febc5bf97c8b7d2a6bd0d824e7f1465e430e0f723beb45d08e995453b92e992438f0fd77e13e87ab1adb75230ca00dce16f072f1229c6fb04870e1b26a7d4173a2ba23260d517499afc497bfaccffb495cd09309095f8f426587135b6ed4a2adc309b5f83272589606440e8f38f356264e3854b5863aaadbc41dfe815bcf996d102798fe6bc0326c8b50ca5bf6e7ecb782de9713895684da0c802ced853f90c8918abca627465d6fb8390a16efc95785a86b51ab88cda82131e50accb9d1b2fdea52bcbaa4e16fa89f6d0c6344996b1cd3d2778f1834d2abfb5e3a2b14af0dc6106747f134c054c844159bba78fcdf73ccac6b3e35764bb1023ea6ff3743f1b1498c98a180b78a53c9be13054a50ad5804b8b06d4e535eb552d30f13a0ff4dd8f2b15cfb936899d49692e5d03a3b7fa5c0fa5586fabcc43cbbfe1ab2b658eeee622d09a12990f7909bc7f042b467e8d240abd915f40ab2f735ef8c0d2a914ff46f6acb02997a0b07f8b1d61982c8d1208ba2a8390ee57a5989921392977e7deb113c808ea8c70e6ac95d8ee872fb8c534ca01b4cbeaa97affaa7a2fbb9693a9bb4eddc877ea51723337ce3baa10ffaddd483ee8886eed9666b7fb8fee16592655dec4b544f8eddb99c76291edbddf6d778cb10f5542817cdccaf27b3212e3e71fd3865351fd0a3b60d8009eb1c1e9c9229cd958e35b332216e6dc7af9339f9c00233c170a596bb31a7b17da14d2329e2e48f86942201bf7707ad361c2907e593300e1caf5991024399da1ee2f28410368c0a2e197ff83e4ffbdc5c687bec8ab777fed620f21761e76a2848085d5ea9efb724f1f71561abd7dc309dcfe1f929a7ce26b677b0a9df1f7fe6869630fa56b5bf5cdc4cefc23302afea005e8f2933503f6143aebea576feed3ca99dac59109c9a45c92a479bd9b6e17893e039db6d971b9ef08844b66e106fff5f98a3e1cdb803bc1d51b64ada1ab935f77b60c8c2952a29ba019a6a7d96b4de28a74fc1a54ef37bcde543386334478c212a8a59845ec131b5785cb63ac62e82ef3f7ad31a06a81ee945231df35bcbf3ed90fe8ad1fbba7cbf8ca9ef8188648541151e52d29d720814a29043e6301336fad2a399d113b6a9cce55acb9ef801e26bee5b58f9e76c3555d6c75b4fbe24d89495fb7cd35420d078e91cbb4c3e3cf0b42858d4f06694e9a58eecfe96e481a14c637eb9d258ff781fbb6eace1146eecf0dfcc95e2e33bbfd3b308cfb69733fa9a4b3b5851e27ebeeb2ea9b04d0128f7293fc1326640f9b28f7fbbebd5cfa546554f61a13b0f1791805e88aaab5dafda2cab3852d709e793f3b42021cbbd084eaf6238576b2040741b9278e976c2b8d681652119f728d919798dfa1a61b5d4c0ea33dff74ce8a481272c7401631529cb7a31ad37dd46c6ac4887647f16dd2b786e559fa18433ca75e2985a5d57cb158b3a547fe49120942fcb7404936d9498ab29199cb986bd2570bfc6c1903684f6edd55bb83b0cdfaf21e13b6806ed0b18a5cf368017ad41a8516d8729c40bd8c1906860fa4c5349bcf4bba9a79d0fe26426ca9c0c61d98f60c5942c7c206eabec50f2d769ff418356fb345bbf1285de067bb92ac5b83ff8db4ae823a1ce182c7d81015f1fdb197b9c2c1acabb00334658174d01146370576c76bd5870152eafdce5db085de3f9b73a05c5cf8754bf77c1967547594325ce1be69a067403bfc49f074ada04e6f9af93c4348aa7c52e2a4bc752b4f2e770ee3eb5c293314a33727f3bf506a0bb297810d52f7eb0ab48f6d05967759115bf6c627a17e104b7c65e66c9dd307a5d949ed0a272de4bb9076d2c32793c778770a9a366e9d52b795a7fceb93455f9bc8ec4c88eb22ab2d641fe7bc004193eb54508b9c54911f7948e19a101c73a999246534b1dfd8dd4b634e020fa227ef45d565f153e88cd1a98ee1d3fee67ea59125608983cbde2f10b04fa8a22c1ed7c28c5d807e287b683b64d8f8afac4461e0112d5a829d61cb657e8e16fadbffd16a3a8ef750f58ed9bbdf0dd119559bbbc025a89dde5a3459ab1fdce68e2911403408fd27b0e01f67e8780d9e90491c06829129a42b9a35baacbb5e5fcef5931a7d81f1794e578583ceb877fc0")
                .replace("-----BEGIN PUBLIC KEY-----", "")
                .replace("-----END PUBLIC KEY-----", "")
                .replace("\n", "")
                .trim()
        val decoded = Base64.decode(pemStr, Base64.DEFAULT)
        val keySpec = X509EncodedKeySpec(decoded)
        val keyFactory = KeyFactory.getInstance("RSA")
        val publicKey: PublicKey = keyFactory.generatePublic(keySpec)
        // PKCS#1 v1.5 encryption pads with random bytes, so the same input gives a different
        // ciphertext on every call. The plaintext may be at most the key's modulus length in bytes
        // minus 11.
        val cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding")
        cipher.init(Cipher.ENCRYPT_MODE, publicKey)
        val encrypted = cipher.doFinal(data.toByteArray(Charsets.UTF_8))
        // NO_WRAP keeps the Base64 output on one line, so it can be sent as a single HTTP header
        // value.
        return Base64.encodeToString(encrypted, Base64.NO_WRAP)
    }

    /**
     * Produces the running additive series 1, 1, 2, 3, 5, 8… by summing the last two stored
     * values, and appends each result so the next call continues from it. The list must start
     * empty and be reused for one whole decode. Examples: an empty list gives 1, a list of [1]
     * gives 1, and [1, 1] gives 2.
     */
    private fun getOffset(counts: MutableList<Int>): Int {
        val newCount: Int =
            if (counts.count() > 1) {
                counts[counts.count() - 1] + counts[counts.count() - 2]
            } else {
                1
            }
        counts.add(newCount)
        return newCount
    }

    private fun decryptHex(hexString: String): String {
        val counts: MutableList<Int> = ArrayList()
        val result = StringBuilder()
        // Each character is stored as eight hex digits. Any trailing digits that do not fill a
        // whole group are ignored.
        for (j in 0 until hexString.length / 8) {
            val startIndex = j * 8
            val sb = StringBuilder()
            // Reverses the group digit by digit (not byte by byte). For example, "24000000"
            // becomes "00000042", which is 0x42 = 66.
            for (i in 7 downTo 0) {
                sb.append(hexString[startIndex + i])
            }
            // Parsing as Long accepts values above Int.MAX_VALUE. toInt then keeps the low 32
            // bits.
            val value = sb.toString().toLong(16).toInt()
            val offset = getOffset(counts)
            // Subtracts the next series term. Continuing the example, the first group gives 66 − 1
            // = 65, the second subtracts 1, the third 2, and so on.
            val charCode = value - offset
            result.append(charCode.toChar())
        }
        return result.toString()
    }

    /**
     * 退出登录并清除Token
     */
    fun clearToLogin(mainActivity: MainActivity) {
        //清除token
        AuthPrefs.setToken(context = mainActivity, token = "")
        // Removes every fragment in one transaction so no earlier screen stays in the back stack
        // after logout.
        val fm = mainActivity.supportFragmentManager
        val ft = fm.beginTransaction()
        // 停止VPN
        if (VpnManager.isRunning) {
            // stopVpn runs in a coroutine, so the rest of the logout carries on without waiting
            // for the VPN to stop.
            GlobalScope.launch {
                VpnManager.stopVpn()
            }
        }
        ////清除所有页面
        val fragments = fm.fragments
        for (fragment in fragments) {
            ft.remove(fragment)
        }
        //切换Fragment
        mainActivity.showFragment(LoginFragment::class.java, true)
        // The removals queued above take effect only at this commit, after the login screen has
        // been requested through MainActivity. Allowing state loss lets logout run even after the
        // activity has saved its state.
        ft.commitAllowingStateLoss()
    }

    fun formatToLocalTimeString(timestamp: Long): String {
        // 判断是否是毫秒（13位）或秒（10位）
        val millis = if (timestamp < 1_000_000_000_000L) timestamp * 1000 else timestamp
        val date = Date(millis)

        val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        format.timeZone = TimeZone.getDefault() // 获取系统默认时区

        val dateUTCFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        dateUTCFormat.timeZone = TimeZone.getTimeZone("UTC")

        // Only the device-time-zone formatter produces the result.
        return format.format(date)
    }


    fun buildWGChannelFileContent(
        privateKey: String,
        address: String,
        dns: String,
        publicKey: String,
        allowIp: String,
        ip: String,
        port: Int
    ): String {
        // trimIndent drops the first and last blank lines and the shared indentation, giving an
        // INI-style text with an Interface section and a Peer section. Values are inserted as
        // given, and the endpoint is joined as ip:port.
        return """
        [Interface]
        PrivateKey = $privateKey
        Address = $address
        DNS = $dns
        
        [Peer]
        PublicKey = $publicKey
        AllowedIPs = $allowIp
        Endpoint = $ip:$port
        PersistentKeepalive = 25
    """.trimIndent()
    }


    /**
     * The string is encoded as UTF-8, so multi-byte characters take more than one byte in the
     * stream.
     */
    fun stringToInputStream(str: String): InputStream {
        val byteArray: ByteArray = str.toByteArray(Charsets.UTF_8)
        return ByteArrayInputStream(byteArray)
    }

    fun generateQRCode(content: String, size: Int): Bitmap {
        // The encoder scales the code to a size × size matrix, which maps one-to-one onto the
        // bitmap pixels below.
        val bitMatrix = MultiFormatWriter().encode(content, BarcodeFormat.QR_CODE, size, size)
        // RGB_565 has no alpha channel. This is enough for a black-and-white image and uses half
        // the memory of ARGB_8888.
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.RGB_565)
        for (x in 0 until size) {
            for (y in 0 until size) {
                // Each set matrix cell becomes a black pixel and each clear cell a white one. The
                // writes go one pixel at a time, so the cost grows with size².
                bitmap.setPixel(x, y, if (bitMatrix[x, y]) Color.BLACK else Color.WHITE)
            }
        }
        return bitmap
    }

    /**
     * 网络不同情况，内容提示弹窗
     */
    fun reloadNetwork(context: Context, message: String ,okCallBack: () -> Unit) {
        val dialogBuilder = AlertDialog.Builder(context)
        dialogBuilder.setTitle(context.getString(R.string.network_dialog_title))
        dialogBuilder.setMessage(message + context.getString(R.string.network_dialog_message))
        // Because the dialog cannot be cancelled, it closes only through the positive button, and
        // that button always runs okCallBack.
        dialogBuilder.setCancelable(false)
        dialogBuilder.setPositiveButton(context.getString(R.string.network_dialog_okBtn)) { _, _ ->
            okCallBack()
        }
        dialogBuilder.show()
    }

    /**
     * Callers append a relative path, so the value is a base URL. Setting the system property
     * overrides the built-in default.
     */
    fun getApiUrl(): String {
        // The system property points the app at another server, such as the stand-in on this
        // machine.
        return System.getProperty("quicklink.apiUrl") ?: "https://api.service.example"
    }


    /**
     * 获取clientCode
     */
    @SuppressLint("HardwareIds")
    fun getClientCode(context: Context): String {
        // ANDROID_ID is stable for one device, signing key and user, so the hash below gives the
        // same identifier across calls.
        val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)

        // 使用 SHA-256 等算法生成摘要，作为唯一标识
        val digest = MessageDigest.getInstance("SHA-256")
        // The digest is always 32 bytes. As 64 hex characters with the four-character prefix, the
        // plaintext is 68 bytes before encryption.
        val hashBytes = digest.digest(androidId.toByteArray())
        // 再转换为十六进制字符串
        return  encryptWithRSAPublicKey("AND-"+hashBytes.joinToString("") { "%02x".format(it) })
    }

    /**
     * 发起 OkHttp 请求并自动将响应数据转换为指定类型的 Java 对象。
     */
    inline fun <reified T> postForm(
        context: Context,
        url: String,
        params: Map<String, String>,
        crossinline responseCallback: (T) -> Unit,
        showLoading: Boolean = true,
        text: String = "Loading..."
    ) {
        //Loading
        if(showLoading){
            // The dialog is dismissed in both the failure and the response callbacks, so the
            // loading indicator never outlives the request.
            LoadingDialog.show(context = context, text)
        }
        //语言，token和设备ID，添加到请求头
        val token = AuthPrefs.getToken(context = context)
        // The client code is computed afresh on the calling thread for each request, including the
        // RSA step.
        val clientCode = getClientCode(context = context)
        val lang = Locale.getDefault().language
        // A new OkHttpClient is created for each request, so no connection pool or dispatcher is
        // shared between calls.
        val client = OkHttpClient()
        // Gson 实例
        val gson = Gson()
        // Because the function is inline and T is reified, the anonymous TypeToken captures the
        // real generic type, including its type arguments, for Gson.
        val type = object : TypeToken<T>() {}.type
        // 构造 FormBody
        val formBodyBuilder = FormBody.Builder()
        for ((key, value) in params) {
            formBodyBuilder.add(key, value)
        }
        val requestBody = formBodyBuilder.build()

        //请求Builder
        val requestBuilder = Request.Builder()
            .url(getApiUrl() + url)
        // 设置 Headers
        if (!token.isNullOrEmpty()) {
            // The token header is sent only when a non-empty token is stored, which is never the
            // case after clearToLogin.
            requestBuilder.addHeader("token", token)
        }
        requestBuilder.addHeader("clientCode", clientCode)
        requestBuilder.addHeader("lang", lang)
        val request = requestBuilder.post(requestBody).build()
        //执行请求
        val call = client.newCall(request)
        // enqueue returns at once. OkHttp runs both callbacks on a background thread, so
        // responseCallback must switch threads before it touches views.
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                if(showLoading){
                    LoadingDialog.dismiss()
                }
                // 更新 UI 可选放在这里，或者回调交由上层处理
                val response = gson.fromJson<T>(
                    "{\"code\":888,\"msg\": \"" + context.getString(R.string.okhttp_error1) + "\"}",
                    type
                )
                responseCallback(response)
            }

            override fun onResponse(call: Call, response: Response) {
                response.use {
                    //隐藏Loading
                    if(showLoading){
                        LoadingDialog.dismiss()
                    }
                    // Any status outside 200–299 becomes code 777, with the HTTP status appended
                    // to the message.
                    if (!response.isSuccessful) {
                        // 自定义
                        val err = gson.fromJson<T>(
                            "{\"code\":777, \"msg\": \"" + context.getString(R.string.okhttp_error2) + ":HTTP " + response.code + "\"}",
                            type
                        )
                        responseCallback(err)
                    } else {
                        try {
                            // A missing body is treated as an empty string before parsing.
                            val responseBody = response.body?.string() ?: ""
                            val result = gson.fromJson<T>(responseBody, type)
                            responseCallback(result)
                        } catch (e: Exception) {
                            val err = gson.fromJson<T>(
                                "{\"code\":666, \"msg\": " + gson.toJson(context.getString(R.string.okhttp_error3) + ":" + e.message) + "}",
                                type
                            )
                            responseCallback(err)
                        }
                    }
                }
            }
        })
    }

    /**
     * 加载 assets 中国旗图标，并返回 Drawable 对象
     * @param context 上下文
     * @param countryCode 国家代码（如 CN、US、JP）
     * @return 成功返回 Drawable，失败返回 null
     */
    fun getCountryIconDrawable(
        context: Context,
        countryCode: String
    ): Drawable? {
        // The country code is used as given in the file name. For example, "US" opens
        // icon/country/US.png.
        val fileName = "icon/country/$countryCode.png"

        return try {
            context.assets.open(fileName).use { inputStream ->
                Drawable.createFromStream(inputStream, null)
            }
        } catch (e: IOException) {
            // A missing or unreadable asset is logged and mapped to null instead of being thrown.
            Log.e("getCountryIconDrawable", "Failed to load asset: $fileName", e)
            null
        }
    }

    /**
     * Show or hide fragments by class and tag with transition animation support
     *
     * @param context Context for fragment instantiation
     * @param fm FragmentManager to perform transactions
     * @param fragmentClass Class of the fragment to display
     * @param containerViewId Container view ID
     * @param forceNew Whether to force recreate the fragment
     * @param enterAnim Enter animation resource
     * @param exitAnim Exit animation resource
     * @param popEnterAnim Pop enter animation resource
     * @param popExitAnim Pop exit animation resource
     * @param onlyRemove Whether to remove the fragment instead of showing it
     */
    fun showFragment(
        context: Context,
        fm: FragmentManager,
        fragmentClass: Class<out Fragment>,
        containerViewId: Int,
        forceNew: Boolean = false,
        enterAnim: Int? = null,
        exitAnim: Int? = null,
        popEnterAnim: Int? = null,
        popExitAnim: Int? = null,
        onlyRemove: Boolean = false
    ) {
        val ft = fm.beginTransaction()
        // Fragments are tagged by their simple class name, so there is at most one tagged instance
        // per class, and two classes with the same simple name would share a tag.
        val tag = fragmentClass.simpleName
        val existingFragment = fm.findFragmentByTag(tag)

        // In remove mode nothing is committed when no fragment has this tag.
        if (onlyRemove) {
            existingFragment?.let {
                ft.remove(it)
                ft.commitAllowingStateLoss()
            }
            return
        }

        // Set transition animations if provided
        if (enterAnim != null && exitAnim != null) {
            // Animations are applied only when both the enter and exit animations are supplied. A
            // missing pop animation becomes 0, which means none.
            ft.setCustomAnimations(
                enterAnim,
                exitAnim,
                popEnterAnim ?: 0,
                popExitAnim ?: 0
            )
        }

        // Hide all existing fragments
        fm.fragments.forEach { fragment ->
            ft.hide(fragment)
        }

        // Every fragment is hidden first, so only the fragment shown or added here ends up
        // visible. forceNew replaces the tagged instance with a new one created by the fragment
        // factory.
        if (forceNew || existingFragment == null) {
            // Remove existing fragment if needs recreation
            existingFragment?.let { ft.remove(it) }

            // Create new fragment instance
            val fragmentInstance = fm.fragmentFactory.instantiate(
                context.classLoader,
                fragmentClass.name
            )

            // Add new fragment
            ft.add(containerViewId, fragmentInstance, tag)
        } else {
            // Show existing fragment
            ft.show(existingFragment)
        }

        // Allowing state loss lets the switch go through after onSaveInstanceState, but the change
        // may be lost if the activity is then recreated.
        ft.commitAllowingStateLoss()
    }

}
