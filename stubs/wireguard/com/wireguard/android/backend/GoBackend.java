// Stand-in for the WireGuard library's GoBackend. It stands for the tunnel device: it keeps each
// tunnel's state, tells the tunnel, and reports the peers of the config it was brought up with.
// With no device there is no traffic: a peer's counters stay zero until recordTraffic is called.
package com.wireguard.android.backend;

import android.content.Context;
import com.wireguard.config.Config;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class GoBackend {
    private static final Map<String, Statistics.PeerStats> traffic = new ConcurrentHashMap<>();
    private final Map<Tunnel, Config> upTunnels = new HashMap<>();

    public GoBackend(Context context) { }

    /** What a device would count for the peer with this public key. */
    public static void recordTraffic(String publicKey, long rxBytes, long txBytes, long latestHandshakeEpochMillis) {
        traffic.put(publicKey, new Statistics.PeerStats(rxBytes, txBytes, latestHandshakeEpochMillis));
    }

    public synchronized Tunnel.State getState(Tunnel tunnel) {
        return upTunnels.containsKey(tunnel) ? Tunnel.State.UP : Tunnel.State.DOWN;
    }

    public synchronized Tunnel.State setState(Tunnel tunnel, Tunnel.State state, Config config) {
        if (state == Tunnel.State.UP) {
            if (config == null) throw new IllegalArgumentException("A tunnel needs a config to come up");
            upTunnels.put(tunnel, config);
        } else {
            upTunnels.remove(tunnel);
        }
        tunnel.onStateChange(state);
        return state;
    }

    public synchronized Statistics getStatistics(Tunnel tunnel) {
        Statistics statistics = new Statistics();
        Config config = upTunnels.get(tunnel);
        if (config != null) {
            for (String peer : config.getPeers()) {
                statistics.add(peer, traffic.getOrDefault(peer, new Statistics.PeerStats(0, 0, 0)));
            }
        }
        return statistics;
    }
}
