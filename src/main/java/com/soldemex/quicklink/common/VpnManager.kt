/*
 * Holds one process-wide WireGuard tunnel. init creates the Go backend and tunnel, startVpn parses
 * a config string and brings the tunnel up, and stopVpn takes it down. state and statistics query
 * the backend and return null on any exception, including calls made before init.
 */
package com.soldemex.quicklink.common

import android.content.Context
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Statistics
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.Config

object VpnManager {
    private var backend: GoBackend? = null
    private var tunnel: Tunnel? = null
    var isRunning = false
        private set

    var yourIp: String = ""
        private set
    var yourCountryCode: String = ""
        private set


    val state: Tunnel.State?
        get() = try { backend!!.getState(tunnel!!) } catch (_: Exception) { null }

    val statistics: Statistics?
        get() = try {
            backend!!.getStatistics(tunnel!!)
        } catch (_: Exception) {
            null
        }

    fun init(context: Context, tunnelName: String) {
        // Later calls keep the first backend and tunnel, so a different tunnelName passed
        // afterwards is ignored.
        if (backend == null) {
            backend = GoBackend(context.applicationContext)
            tunnel = SimpleTunnel(tunnelName)
        }
    }

    fun setConnectInfo(ip: String, countryCode: String) {
        yourIp = ip
        yourCountryCode = countryCode
    }

    /**
     * Returns false and clears isRunning if parsing or setState throws, including when init has
     * not run.
     */
    fun startVpn(configString: String): Boolean {
        return try {
            val config = Config.parse(ComUtil.stringToInputStream(configString))
            backend!!.setState(tunnel!!, Tunnel.State.UP, config)
            isRunning = true
            true
        } catch (e: Exception) {
            isRunning = false
            false
        }
    }

    fun stopVpn() {
        // Backend errors are swallowed, so isRunning is still cleared.
        try { backend!!.setState(tunnel!!, Tunnel.State.DOWN, null) } catch (_: Exception) {}
        isRunning = false
    }
}
