// Stand-in for the WireGuard library's Config: parses wg-quick text ([Interface] and [Peer]
// sections) and refuses a bad one, keeping the peers' public keys.
package com.wireguard.config;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Set;

public final class Config {
    private static final Set<String> INTERFACE_KEYS = Set.of("privatekey", "address", "dns", "listenport", "mtu");
    private static final Set<String> PEER_KEYS = Set.of("publickey", "presharedkey", "allowedips", "endpoint", "persistentkeepalive");
    private final List<String> peers = new ArrayList<>();

    private Config() { }

    /**
     * In this stub the peers come back as their Base64 public-key strings, in the order their
     * [Peer] sections appear, whereas the WireGuard library's Config returns a list of Peer
     * objects.
     */
    public List<String> getPeers() {
        return peers;
    }

    public static Config parse(InputStream stream) throws IOException, BadConfigException {
        Config config = new Config();
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
        String section = null;
        boolean hasPrivateKey = false;
        String peerKey = null;
        String line;
        while ((line = reader.readLine()) != null) {
            line = line.replaceAll("#.*", "").trim();
            if (line.isEmpty()) continue;
            if (line.equalsIgnoreCase("[Interface]") || line.equalsIgnoreCase("[Peer]")) {
                if ("peer".equals(section)) config.addPeer(peerKey);
                section = line.substring(1, line.length() - 1).toLowerCase();
                peerKey = null;
                continue;
            }
            int equals = line.indexOf('=');
            if (section == null || equals < 0) throw new BadConfigException("Unexpected line: " + line);
            String key = line.substring(0, equals).trim().toLowerCase();
            String value = line.substring(equals + 1).trim();
            if (!(section.equals("interface") ? INTERFACE_KEYS : PEER_KEYS).contains(key)) {
                throw new BadConfigException("Unknown key " + key + " in [" + section + "]");
            }
            switch (key) {
                case "privatekey" -> { checkKey(value); hasPrivateKey = true; }
                case "publickey" -> { checkKey(value); peerKey = value; }
                case "presharedkey" -> checkKey(value);
                case "address", "allowedips" -> { for (String cidr : value.split(",")) checkCidr(cidr.trim()); }
                case "endpoint" -> checkPort(value.substring(value.lastIndexOf(':') + 1), value);
                case "listenport", "mtu", "persistentkeepalive" -> checkPort(value, value);
                default -> { }
            }
        }
        if ("peer".equals(section)) config.addPeer(peerKey);
        if (!hasPrivateKey) throw new BadConfigException("[Interface] has no PrivateKey");
        return config;
    }

    private void addPeer(String publicKey) throws BadConfigException {
        if (publicKey == null) throw new BadConfigException("[Peer] has no PublicKey");
        peers.add(publicKey);
    }

    private static void checkKey(String value) throws BadConfigException {
        try {
            if (Base64.getDecoder().decode(value).length == 32) return;
        } catch (IllegalArgumentException ignored) {
        }
        throw new BadConfigException("Not a 32-byte Base64 key: " + value);
    }

    private static void checkCidr(String value) throws BadConfigException {
        String[] parts = value.split("/");
        boolean v6 = parts[0].contains(":");
        boolean address = v6 ? parts[0].matches("[0-9a-fA-F:]+") : parts[0].matches("(\\d{1,3}\\.){3}\\d{1,3}");
        if (!address || parts.length > 2 || (parts.length == 2 && !parts[1].matches("\\d{1,3}"))
                || (parts.length == 2 && Integer.parseInt(parts[1]) > (v6 ? 128 : 32))) {
            throw new BadConfigException("Not an address: " + value);
        }
    }

    private static void checkPort(String number, String value) throws BadConfigException {
        if (!number.matches("\\d{1,5}") || Integer.parseInt(number) > 65535) {
            throw new BadConfigException("Not a number in range: " + value);
        }
    }

    /**
     * In this stub the exception is nested in Config and carries only a message, whereas the
     * library's BadConfigException is a top-level class in com.wireguard.config that also reports
     * the section, location and reason of the error.
     */
    public static final class BadConfigException extends Exception {
        BadConfigException(String message) {
            super(message);
        }
    }
}
