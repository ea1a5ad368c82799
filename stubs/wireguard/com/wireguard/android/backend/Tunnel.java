// Stand-in for the WireGuard library's Tunnel (com.wireguard.android:tunnel is not served here):
// only the members the app uses.
package com.wireguard.android.backend;

public interface Tunnel {
    String getName();

    void onStateChange(State newState);

    /**
     * The library's State also has TOGGLE.
     */
    enum State { DOWN, UP }
}
