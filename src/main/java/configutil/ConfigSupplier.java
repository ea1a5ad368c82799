package configutil;

import com.wireguard.config.Interface;
import com.wireguard.config.Peer;

import java.util.function.Supplier;

import kotlin.sequences.Sequence;
import kotlin.streams.jdk8.StreamsKt;

/**
 * Supplier that defers work on its target: id 0 passes it to Interface.c, 1 to Peer.f, and any
 * other id treats it as a Kotlin Sequence for StreamsKt.a.
 */
public final class ConfigSupplier implements Supplier {
    public final int id;
    public final Object target;

    public ConfigSupplier(Object obj, int i) {
        id = i;
        target = obj;
    }

    @Override
    public final Object get() {
        // The target is cast on each call, so a wrong type fails only when get runs.
        switch (id) {
            case 0:
                return Interface.c((CharSequence) target);
            case 1:
                return Peer.f((CharSequence) target);
            default:
                return StreamsKt.a((Sequence) target);
        }
    }
}
