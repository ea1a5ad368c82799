/*
 * Gives the WireGuard backend a named Tunnel that keeps the last state reported to it in memory.
 */
package com.soldemex.quicklink.common

import com.wireguard.android.backend.Tunnel

class SimpleTunnel(private val name: String) : Tunnel {
    private var currentState = Tunnel.State.DOWN
    override fun getName() = name
    override fun onStateChange(newState: Tunnel.State) { currentState = newState }
    fun getCurrentState() = currentState
}
