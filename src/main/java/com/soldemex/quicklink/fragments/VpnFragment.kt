/*
 * Runs the VPN screen, where one button either requests a channel from the server and starts the
 * tunnel service, or stops it. A start goes through the notification permission on Android 13+,
 * then VPN consent, then a busy guard. It then sends an OkHttp POST whose JSON reply, or a built
 * error reply with code 888, 777 or 666, is read as ChannelData. Code 0 starts MyVpnService,
 * records the connection in VpnManager and begins a background loop that polls
 * VpnManager.statistics each second, shows traffic and handshake age, and stops the VPN on
 * timeouts. setStatus maps four numeric states onto the texts, shield icon and button, and work
 * from background threads reaches the UI through runOnUiThread or Dispatchers.Main. The button,
 * the network callbacks and the monitoring loop share the flags isConnect and isBusy and the event
 * stopEvent.
 */
package com.soldemex.quicklink.fragments

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import com.soldemex.quicklink.R
import com.soldemex.quicklink.activities.MainActivity
import com.soldemex.quicklink.common.AuthPrefs
import com.soldemex.quicklink.common.ComUtil
import com.soldemex.quicklink.common.LoadingDialog
import com.soldemex.quicklink.common.ManualResetEvent
import com.soldemex.quicklink.common.VpnManager
import com.soldemex.quicklink.models.response.ChannelData
import com.soldemex.quicklink.models.response.CountryItem
import com.soldemex.quicklink.models.view.SharedCountryViewModel
import com.soldemex.quicklink.services.MyVpnService
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.IOException
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * Inflates fragment_vpn through the constructor; the view fields below are filled in onViewCreated
 * and must not be read before it runs.
 */
class VpnFragment: Fragment(R.layout.fragment_vpn) {

    /**
     * Set in onViewCreated by casting the host activity, so the fragment needs a MainActivity
     * host; setStatus and the network callbacks post their UI work through it.
     */
    lateinit var mainActivity: MainActivity
    private lateinit var reciveText: TextView
    private lateinit var sendText: TextView
    private lateinit var shieldPath: ImageView
    private lateinit var statusText: TextView
    private lateinit var locationText: TextView
    private lateinit var locationImage: ImageView
    lateinit var ipText: TextView
    lateinit var ipImage: ImageView
    private lateinit var timeText: TextView
    private lateinit var connectButton: Button
    /**
     * True from readyToMonitor until stopMonitor. onConnectClick reads it to choose between start
     * and stop, and the monitoring loop keeps running only while it holds.
     */
    private var isConnect = false
    /**
     * Set before a start (in prepareVpn) or a stop (in onConnectClick) and cleared on the exit
     * paths of launchVpn and stopVpn, so a second press while one is under way is dropped.
     */
    var isBusy = false
    /**
     * Starts unset; readyToMonitor resets it and stopMonitor sets it, which cuts short the loop's
     * one-second wait.
     */
    private val stopEvent = ManualResetEvent(false)
    /**
     * Both launchers are registered in onViewCreated; prepareVpn launches the VPN one and startVpn
     * launches the notification one.
     */
    private lateinit var vpnPermissionLauncher: ActivityResultLauncher<Intent>
    private lateinit var notificationPermissionLauncher: ActivityResultLauncher<Array<String>>

    // 注入共享VM（用于接收国家变更）
    private val sharedViewModel: SharedCountryViewModel by activityViewModels()

    /**
     * Splits seconds into hours, minutes and seconds, skipping zero hours or minutes but always
     * writing the seconds. For example, 3725 gives hours=1, minutes=125/60=2, seconds=5, each
     * followed by its localized unit, and 0 gives just 0 with the seconds unit.
     */
    private fun formatHandshakeTimeAgo(seconds: Long): String {
        val hours = seconds / 3600
        val minutes = (seconds % 3600) / 60
        val remainingSeconds = seconds % 60

        val sb = StringBuilder()
        if (hours > 0) sb.append("$hours${getString(R.string.vpn_hour)}")
        if (minutes > 0) sb.append("$minutes${getString(R.string.vpn_min)}")
        sb.append("$remainingSeconds${getString(R.string.vpn_sec)}")

        return sb.toString()
    }

    /**
     * Uses decimal steps of 1000, not 1024, with two decimals formatted in the default locale. For
     * example, 1_500_000 gives 1.50 MB, 1_000 gives 1.00 KB and 999 gives 999 B.
     */
    private fun formatBytes(bytes: Long): String {
        return when {
            bytes >= 1_000_000_000 -> "%.2f GB".format(bytes / 1_000_000_000.0)
            bytes >= 1_000_000 -> "%.2f MB".format(bytes / 1_000_000.0)
            bytes >= 1_000 -> "%.2f KB".format(bytes / 1_000.0)
            else -> "$bytes B"
        }
    }

    /**
     * Requests a channel for the saved country and starts the tunnel from the reply. It runs on
     * the calling thread up to enqueue, and both callbacks then run on an OkHttp thread, which is
     * why their UI work is posted and guarded by isAdded.
     */
    private fun launchVpn() {
        try {
            val langCode = Locale.getDefault().language
            val selectCountryCode = AuthPrefs.getSelectedCountry(requireContext()).code
            // State 1 disables the button and starts the breathing animation while the request is
            // in flight.
            setStatus(1)

            LoadingDialog.show(requireContext(), getString(R.string.vpn_getChannel_loading))

            val context = requireContext()
            val token = AuthPrefs.getToken(context)
            val clientCode = ComUtil.getClientCode(context)
            val countryCode = selectCountryCode

            val client = OkHttpClient()
            val gson = Gson()
            val dataType = object : TypeToken<ChannelData>() {}.type

            // The saved country code is the only form field sent.
            val params = mapOf("countryCode" to countryCode)

            val formBody = FormBody.Builder().apply {
                for ((key, value) in params) {
                    add(key, value)
                }
            }.build()

            val requestBuilder = Request.Builder()
                .url("${ComUtil.getApiUrl()}/getchannel")

            // The token header is added only when a token is stored; clientCode and lang are
            // always sent.
            if (!token.isNullOrEmpty()) {
                requestBuilder.addHeader("token", token)
            }

            requestBuilder.addHeader("clientCode", clientCode)
            requestBuilder.addHeader("lang", langCode)

            val request = requestBuilder
                .post(formBody)
                .build()

            // enqueue returns at once, so launchVpn finishes before either callback runs.
            client.newCall(request).enqueue(object : Callback {
                // A network failure becomes a ChannelData with code 888 and the localized message,
                // so it goes through the same code switch as a server reply. 888 falls into the
                // else branch, which shows the message and returns to state 0.
                override fun onFailure(call: Call, e: IOException) {
                    LoadingDialog.dismiss()

                    val errorMessage = context.getString(R.string.okhttp_error1)
                    val errorJson = """{"code":888,"msg": "$errorMessage"}"""

                    val channelData = gson.fromJson<ChannelData>(errorJson, dataType)

                    when (channelData.code) {
                        0 -> {
                            val wgChannelFileContent = ComUtil.buildWGChannelFileContent(
                                channelData.privateKey,
                                channelData.address,
                                "8.8.8.8",
                                channelData.publicKey,
                                "0.0.0.0/0",
                                channelData.ip,
                                channelData.port
                            )

                            try {
                                // 启动VPN服务
                                MyVpnService.startVpnService(requireContext().applicationContext, wgChannelFileContent)
                                VpnManager.setConnectInfo(channelData.ip, channelData.countryCode)
                                setStatus(2)

                                mainActivity.runOnUiThread {
                                    if (!isAdded) return@runOnUiThread
                                    ipText.text = "${getString(R.string.vpn_ip)} ${channelData.ip}"
                                    val icon = ComUtil.getCountryIconDrawable(
                                        requireContext(),
                                        channelData.countryCode
                                    )
                                    ipImage.setImageDrawable(icon)
                                    ipImage.visibility = View.VISIBLE
                                }
                                readyToMonitor()
                                isBusy = false
                            } catch (e: Exception) {
                                mainActivity.runOnUiThread {
                                    if (!isAdded) return@runOnUiThread
                                    Toast.makeText(requireContext(), getString(R.string.vpn_error_setState), Toast.LENGTH_SHORT).show()
                                    setStatus(0)
                                }
                                isBusy = false
                            }
                        }
                        404 -> {
                            isBusy = false
                            AuthPrefs.setToken(requireContext(), "")
                            mainActivity.runOnUiThread {}
                        }
                        else -> {
                            isBusy = false
                            mainActivity.runOnUiThread {
                                if (!isAdded) return@runOnUiThread
                                Toast.makeText(requireContext(), channelData.msg, Toast.LENGTH_SHORT).show()
                                setStatus(0)
                            }
                        }
                    }
                }

                override fun onResponse(call: Call, response: Response) {
                    // use closes the response whether parsing succeeds or throws.
                    response.use {
                        LoadingDialog.dismiss()

                        var channelData: ChannelData
                        // A non-2xx reply becomes code 777 whose message ends in the status. For
                        // example, a 500 gives the localized text followed by :HTTP 500.
                        if (!response.isSuccessful) {
                            val errorMessage = context.getString(R.string.okhttp_error2)
                            val code = response.code
                            val errorJson = """{"code":777, "msg": "$errorMessage:HTTP $code"}"""
                            channelData = gson.fromJson<ChannelData>(errorJson, dataType)
                        } else {
                            try {
                                val bodyString = response.body?.string() ?: ""
                                channelData = gson.fromJson(bodyString, dataType)
                            } catch (e: Exception) {
                                val errorMessage = context.getString(R.string.okhttp_error3)
                                // Parse failures map to code 666 with the exception message
                                // appended, escaped as a JSON string.
                                val errorJson = """{"code":666, "msg": ${gson.toJson("$errorMessage:${e.message}")}}"""
                                channelData = gson.fromJson<ChannelData>(errorJson, dataType)
                            }
                        }

                        // Code 0 means a channel was issued; 404 and every other code are handled
                        // below.
                        when (channelData.code) {
                            0 -> {
                                val wgChannelFileContent = ComUtil.buildWGChannelFileContent(
                                    channelData.privateKey,
                                    channelData.address,
                                    "8.8.8.8",
                                    channelData.publicKey,
                                    "0.0.0.0/0",
                                    channelData.ip,
                                    channelData.port
                                )
                                try {
                                    // 启动VPN服务
                                    MyVpnService.startVpnService(requireContext().applicationContext, wgChannelFileContent)
                                    // Records the exit ip and country, so that a recreated view
                                    // can show them when VpnManager.isRunning is checked in
                                    // onViewCreated.
                                    VpnManager.setConnectInfo(channelData.ip, channelData.countryCode)
                                    setStatus(2)

                                    // setStatus(2) has already posted its own runnable, which
                                    // hides ipImage. This one is queued after it on the main
                                    // thread, so the icon ends up visible.
                                    mainActivity.runOnUiThread {
                                        if (!isAdded) return@runOnUiThread
                                        ipText.text = "${getString(R.string.vpn_ip)} ${channelData.ip}"
                                        val icon = ComUtil.getCountryIconDrawable(
                                            requireContext(),
                                            channelData.countryCode
                                        )
                                        ipImage.setImageDrawable(icon)
                                        ipImage.visibility = View.VISIBLE
                                    }
                                    // Monitoring begins only after the service start and state
                                    // change returned without throwing.
                                    readyToMonitor()
                                    isBusy = false
                                } catch (e: Exception) {
                                    mainActivity.runOnUiThread {
                                        if (!isAdded) return@runOnUiThread
                                        Toast.makeText(requireContext(), getString(R.string.vpn_error_setState), Toast.LENGTH_SHORT).show()
                                        setStatus(0)
                                    }
                                    isBusy = false
                                }
                            }

                            404 -> {
                                isBusy = false
                                // A 404 clears the stored token and sends the user back to login.
                                AuthPrefs.setToken(context, "")
                                mainActivity.runOnUiThread { if (isAdded) ComUtil.clearToLogin(mainActivity) }
                            }

                            else -> {
                                // Covers server error codes and the built 777 and 666 replies,
                                // showing their msg as a toast.
                                isBusy = false
                                mainActivity.runOnUiThread {
                                    if (!isAdded) return@runOnUiThread
                                    Toast.makeText(requireContext(), channelData.msg, Toast.LENGTH_SHORT).show()
                                    setStatus(0)
                                }
                            }
                        }
                    }
                }
            })
        } catch (e: Exception) {
            // Catches exceptions thrown while building or queuing the request, such as
            // requireContext failing once detached, and shows the start error with state 0.
            isBusy = false
            mainActivity.runOnUiThread { showVpnStartError() }
        }
    }

    /**
     * VpnService.prepare returns null once the user has already consented, so the request starts
     * directly. Otherwise the system consent screen opens and vpnPermissionLauncher's callback
     * continues the start.
     */
    private fun prepareVpn() {
        val intent = VpnService.prepare(requireContext())
        if (intent != null) {
            vpnPermissionLauncher.launch(intent)
        } else {
            if (!isBusy) {
                isBusy = true
                launchVpn()
            }
        }
    }

    /**
     * The order matters: isConnect must be true and the event reset before the loop starts, or its
     * while condition fails on the first check and the loop ends at once.
     */
    fun readyToMonitor() {
        isConnect = true
        stopEvent.reset()
        startMonitoring()
    }

    /**
     * Maps state codes to the screen: 0 is idle with a Start button, 1 is connecting with
     * animation and a disabled button, 2 is connected with a Stop button and the done shield, and
     * 3 is stopping with a disabled button. Any other code only hides ipImage. It can be called
     * from any thread because the work runs through runOnUiThread.
     */
    fun setStatus(code: Int) {
        mainActivity.runOnUiThread {
            if (!isAdded) return@runOnUiThread
            // ipImage is hidden for every state; callers that need it shown make it visible
            // afterwards.
            ipImage.visibility = View.GONE
            when (code) {
                0 -> {
                    statusText.text     = getString(R.string.vpn_status1)
                    stopAnimation()
                    connectButton.isEnabled = true
                    connectButton.text = getString(R.string.vpn_btnStart)
                    reciveText.text = "${getString(R.string.vpn_recive)} ${getString(R.string.vpn_disabled)}"
                    sendText.text = "${getString(R.string.vpn_send)} ${getString(R.string.vpn_disabled)}"
                    ipText.text = "${getString(R.string.vpn_ip)} ${getString(R.string.vpn_disabled)}"
                    timeText.text = "${getString(R.string.vpn_time)} ${getString(R.string.vpn_disabled)}"
                    shieldPath.setImageResource(R.drawable.shield_icon)
                }
                1 -> {
                    statusText.text     = getString(R.string.vpn_status2)
                    startAnimation()
                    connectButton.isEnabled = false
                    connectButton.text = getString(R.string.vpn_btnStarting)
                    reciveText.text = "${getString(R.string.vpn_recive)} ${getString(R.string.vpn_enabling)}"
                    sendText.text = "${getString(R.string.vpn_send)} ${getString(R.string.vpn_enabling)}"
                    ipText.text = "${getString(R.string.vpn_ip)} ${getString(R.string.vpn_enabling)}"
                    timeText.text = "${getString(R.string.vpn_time)} ${getString(R.string.vpn_enabling)}"
                    shieldPath.setImageResource(R.drawable.shield_icon)
                }
                2 -> {
                    statusText.text     = getString(R.string.vpn_status3)
                    stopAnimation()
                    connectButton.isEnabled = true
                    connectButton.text = getString(R.string.vpn_btnStop)
                    reciveText.text = "${getString(R.string.vpn_recive)} ${getString(R.string.vpn_getData)}"
                    sendText.text = "${getString(R.string.vpn_send)} ${getString(R.string.vpn_getData)}"
                    ipText.text = "${getString(R.string.vpn_ip)} ${getString(R.string.vpn_getData)}"
                    timeText.text = "${getString(R.string.vpn_time)} ${getString(R.string.vpn_getData)}"
                    shieldPath.setImageResource(R.drawable.shield_icon_done)
                }
                // State 3 leaves the traffic, ip and time texts and any animation as they were.
                3 -> {
                    statusText.text     = getString(R.string.vpn_status4)
                    connectButton.isEnabled = false
                    connectButton.text = getString(R.string.vpn_btnStopping)
                    shieldPath.setImageResource(R.drawable.shield_icon)
                }
            }
        }
    }

    /**
     * Called on the UI thread from the outer catch in launchVpn.
     */
    private fun showVpnStartError() {
        Toast.makeText(requireContext(), getString(R.string.vpn_error_start), Toast.LENGTH_SHORT).show()
        setStatus(0)
    }

    /**
     * Loads the breathing animation afresh on each call; stopAnimation clears it.
     */
    private fun startAnimation() {
        val animation = AnimationUtils.loadAnimation(requireContext(), R.anim.breathing)
        shieldPath.startAnimation(animation)
    }

    private fun startMonitoring() {
        // Throws if the fragment is no longer attached
        requireContext()
        // The loop runs in GlobalScope, so it outlives this view. onDestroyView ends it through
        // stopMonitor, and because isConnect is then false it does not stop the VPN.
        GlobalScope.launch(Dispatchers.IO) {
            try {
                // handshakeMade turns true on the first poll that shows received bytes.
                // timeOutCount counts consecutive polls with no peers, and statCount counts polls
                // with a peer before that first handshake.
                var handshakeMade = false
                var timeOutCount = 0
                var statCount = 0
                var timedOut = false

                // Each pass waits up to one second on stopEvent. The loop ends once stopMonitor
                // clears isConnect or sets the event.
                while (isConnect && !stopEvent.waitOne(1000)) {
                    val stats = VpnManager.statistics
                    val peerList = stats?.peers()

                    if (peerList == null || peerList.isEmpty()) {
                        timeOutCount++
                    } else {
                        statCount++
                        val firstPeer = peerList[0]
                        // Only the first peer's statistics are read.
                        val peerStats = stats?.peer(firstPeer)

                        val rxFormatted = formatBytes(peerStats!!.rxBytes())
                        val txFormatted = formatBytes(peerStats.txBytes())
                        var latestHandshake = peerStats.latestHandshakeEpochMillis()
                        // The first poll that shows received bytes uses the current time as the
                        // handshake time, so the displayed age starts at 0 and the no-handshake
                        // count is cleared.
                        if(!handshakeMade && peerStats.rxBytes() > 0) {
                            latestHandshake = System.currentTimeMillis()
                            statCount = 0
                            handshakeMade = true
                        }
                        timeOutCount = 0

                        // A handshake time of 0 or less skips the UI update and the age check for
                        // this poll.
                        if (latestHandshake > 0) {
                            val secondsAgo = (System.currentTimeMillis() - latestHandshake) / 1000
                            var timeText = ""
                            // A negative age leaves the text empty, and updateMonitoringData then
                            // keeps the old time text.
                            if (secondsAgo >= 0) {
                                timeText = formatHandshakeTimeAgo(secondsAgo)
                            }

                            // UI更新
                            withContext(Dispatchers.Main) {
                                updateMonitoringData(rxFormatted, txFormatted, timeText)
                            }

                            // 5分钟超时判断
                            if (secondsAgo > 300) {
                                timedOut = true
                                break
                            }
                        }
                    }

                    // 超时中断条件
                    if (timeOutCount >= 10 || (!handshakeMade && statCount >= 10)) {
                        // Ten consecutive polls with no peers (about ten seconds), or ten polls
                        // with a peer but no received bytes, count as a timeout.
                        timedOut = true
                        break
                    }
                }

                // The VPN is stopped after a timeout, or if the loop ended while isConnect was
                // still true. A loop ended by stopMonitor, from the button's stop or from
                // onDestroyView, leaves the service alone, so no second stop is started.
                if (timedOut || isConnect) {
                    stopVpn()
                }
            } catch (e: Exception) {
                // Monitoring ends silently on errors
            }
        }
    }

    /**
     * On Android 13 and later, a missing POST_NOTIFICATIONS grant is requested first, and the
     * launcher's callback goes on to prepareVpn only if it is granted. Earlier versions go
     * straight to prepareVpn.
     */
    private fun startVpn() {
        // 通知权限处理（Android 13+）
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(
                    requireContext(),
                    Manifest.permission.POST_NOTIFICATIONS
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                notificationPermissionLauncher.launch(
                    arrayOf(Manifest.permission.POST_NOTIFICATIONS)
                )
            } else {
                prepareVpn()
            }
        } else {
            prepareVpn()
        }
    }

    private fun stopAnimation() {
        shieldPath.clearAnimation()
    }

    /**
     * Both steps are needed: clearing isConnect ends the loop at its next check, and setting the
     * event ends the current one-second wait early.
     */
    private fun stopMonitor() {
        isConnect = false
        stopEvent.set()
    }

    /**
     * Runs the stop on an IO coroutine in this order: state 3, stop the service, state 0, then end
     * monitoring, clear VpnManager's connect info and clear isBusy. If any step throws, isBusy is
     * cleared and the screen returns to state 2, treating the tunnel as still up.
     */
    private fun stopVpn() {
        // Throws if the fragment is no longer attached
        requireContext()
        GlobalScope.launch(Dispatchers.IO) {
            try {
                // 在UI线程更新状态
                withContext(Dispatchers.Main) {
                    // State 3 shows the stop under way and disables the button until it ends.
                    setStatus(3)
                }

                // 停止VPN服务
                MyVpnService.stopVpnService(requireContext().applicationContext)

                // 所有停止操作完成后更新UI状态
                withContext(Dispatchers.Main) {
                    setStatus(0)
                }

                // 释放资源
                stopMonitor()
                VpnManager.setConnectInfo("", "")
                isBusy = false
            } catch (e: Exception) {
                // 确保发生异常时也释放资源
                isBusy = false
                withContext(Dispatchers.Main) {
                    setStatus(2)
                }
            }
        }
    }

    override fun onDestroyView() {
        // Monitoring ends with this view; a new view starts it again while the VPN runs.
        stopMonitor()
        super.onDestroyView()
    }

    /**
     * The auto choice uses the auto_white icon key; every other code is passed unchanged.
     */
    fun updateCountryInfo(selectedCountry: CountryItem) {
        locationText.text = selectedCountry.name
        val countryCode = if (selectedCountry.code == "auto") "auto_white" else selectedCountry.code

        val drawable = ComUtil.getCountryIconDrawable(requireContext(), countryCode)
        locationImage.setImageDrawable(drawable)
    }

    /**
     * Received and sent are always rewritten, while a null or empty time keeps the previous time
     * text.
     */
    fun updateMonitoringData(rx: String, tx: String, time: String?) {
        reciveText.text = "${getString(R.string.vpn_recive)} $rx"
        sendText.text = "${getString(R.string.vpn_send)} $tx"
        if (!time.isNullOrEmpty()) {
            timeText.text = "${getString(R.string.vpn_time)} $time"
        }
    }

     /**
      * Binds the views, registers the launchers and click listener, shows the saved country and
      * follows later country changes. It then restores state: if VpnManager reports a running
      * tunnel, the screen shows state 2 with the recorded ip and icon and monitoring restarts;
      * otherwise it shows state 0.
      */
     override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mainActivity = requireActivity() as MainActivity

        // Bind views
        reciveText      = view.findViewById<TextView>(R.id.ReciveText)
        sendText        = view.findViewById<TextView>(R.id.SendText)
        shieldPath      = view.findViewById<ImageView>(R.id.ShieldPath)
        statusText      = view.findViewById<TextView>(R.id.StatusText)
        locationText    = view.findViewById<TextView>(R.id.LocationText)
        locationImage   = view.findViewById<ImageView>(R.id.LocationImage)
        connectButton   = view.findViewById<Button>(R.id.ConnectButton)
        ipText          = view.findViewById<TextView>(R.id.IpText)
        ipImage         = view.findViewById<ImageView>(R.id.IpImage)
        timeText        = view.findViewById<TextView>(R.id.TimeText)

        // VPN权限请求
        vpnPermissionLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                launchVpn()
            } else {
                Toast.makeText(requireContext(), getString(R.string.vpn_permission_vpn), Toast.LENGTH_SHORT).show()
            }
        }

        // 通知权限请求
        notificationPermissionLauncher = registerForActivityResult(
            ActivityResultContracts.RequestMultiplePermissions()
        ) { permissions ->
            if (permissions[Manifest.permission.POST_NOTIFICATIONS] == true) {
                // Only a granted notification permission continues the start; a denial shows a
                // toast and ends there.
                prepareVpn()
            } else {
                Toast.makeText(requireContext(), getString(R.string.vpn_permission_notification), Toast.LENGTH_SHORT).show()
            }
        }

        connectButton.setOnClickListener(FragmentClickListener(this, 1))

        // 初始化时读取已保存的国家
        val initialCountry = AuthPrefs.getSelectedCountry(requireContext())
        updateCountryInfo(initialCountry)

        // 监听国家变更
        lifecycleScope.launchWhenStarted {
            // Collection runs in the fragment's lifecycleScope and is suspended while it is below
            // STARTED; a null country is ignored.
            sharedViewModel.selectedCountry.collect { country ->
                country?.let {
                    updateCountryInfo(it)
                }
            }
        }

        // On the main thread setStatus runs at once and hides ipImage, so the lines that follow
        // show it again.
        if (VpnManager.isRunning) {
            setStatus(2)
            ipText.text = "${getString(R.string.vpn_ip)} ${VpnManager.yourIp}"
            val icon = ComUtil.getCountryIconDrawable(
                requireContext(),
                VpnManager.yourCountryCode
            )
            ipImage.setImageDrawable(icon)
            ipImage.visibility = View.VISIBLE
            readyToMonitor()
        } else {
            setStatus(0)
        }
    }

    companion object {
        @JvmStatic
        fun onConnectClick(fragment: VpnFragment, view: View) {
            if(!fragment.isConnect) {
                fragment.startVpn()
            } else {
                if(!fragment.isBusy) {
                    fragment.isBusy = true
                    fragment.stopVpn()
                }
            }
        }
    }
}
