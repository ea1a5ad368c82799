// Stand-in for the WireGuard library's Statistics: per-peer received and sent bytes and the time
// of the latest handshake, keyed by the peer's public key.
package com.wireguard.android.backend;

import java.util.LinkedHashMap;
import java.util.Map;

public class Statistics {
    public record PeerStats(long rxBytes, long txBytes, long latestHandshakeEpochMillis) { }

    private final Map<String, PeerStats> stats = new LinkedHashMap<>();

    void add(String publicKey, PeerStats peerStats) {
        stats.put(publicKey, peerStats);
    }

    public String[] peers() {
        return stats.keySet().toArray(new String[0]);
    }

    /**
     * Keyed by String here; the library keys peers by its Key type.
     */
    public PeerStats peer(String publicKey) {
        return stats.get(publicKey);
    }
}
