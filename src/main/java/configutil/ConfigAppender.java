package configutil;

import com.wireguard.config.InetEndpoint;
import com.wireguard.config.Interface;
import com.wireguard.config.Peer;
import com.wireguard.crypto.Key;

import java.util.function.Consumer;

/**
 * Consumer that appends one config field to the shared builder; ids 0 to 3 call Interface helpers,
 * higher ids call Peer helpers.
 */
public final class ConfigAppender implements Consumer {
    public final int id;
    public final StringBuilder builder;

    public ConfigAppender(StringBuilder sb, int i) {
        id = i;
        builder = sb;
    }

    @Override
    public final void accept(Object obj) {
        // Each case casts to a fixed type: Integer for 0 to 3, 6 and 9; InetEndpoint for 4, 5 and
        // 8; Key for 7 and any id above 9. A wrong value type throws ClassCastException.
        switch (id) {
            case 0:
                Interface.a(builder, (Integer) obj);
                // Each case returns at once, so exactly one append runs per accepted value.
                return;
            case 1:
                Interface.d(builder, (Integer) obj);
                return;
            case 2:
                Interface.e(builder, (Integer) obj);
                return;
            case 3:
                Interface.b(builder, (Integer) obj);
                return;
            case 4:
                Peer.h(builder, (InetEndpoint) obj);
                return;
            case 5:
                Peer.a(builder, (InetEndpoint) obj);
                return;
            case 6:
                Peer.d(builder, (Integer) obj);
                return;
            case 7:
                Peer.b(builder, (Key) obj);
                return;
            case 8:
                Peer.e(builder, (InetEndpoint) obj);
                return;
            case 9:
                Peer.g(builder, (Integer) obj);
                return;
            default:
                Peer.c(builder, (Key) obj);
                return;
        }
    }
}
