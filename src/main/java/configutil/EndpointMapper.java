package configutil;

import com.wireguard.config.InetEndpoint;

import java.net.InetAddress;
import java.util.function.Function;

/**
 * Raw Function chosen by id: 0 turns an InetAddress into its host address text, any other id
 * resolves an InetEndpoint.
 */
public final class EndpointMapper implements Function {
    public final int id;

    public EndpointMapper(int i) {
        id = i;
    }

    @Override
    public final Object apply(Object obj) {
        // The input type must match the id, or the cast throws ClassCastException.
        switch (id) {
            case 0:
                return ((InetAddress) obj).getHostAddress();
            default:
                return ((InetEndpoint) obj).getResolved();
        }
    }
}
