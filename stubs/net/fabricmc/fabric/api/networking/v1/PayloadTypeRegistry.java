// Stand-in for Fabric API's PayloadTypeRegistry: the codec of each payload type, per direction.
// transmit() writes a payload with its codec into bytes and reads it back, as the connection does.
package net.fabricmc.fabric.api.networking.v1;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class PayloadTypeRegistry<B> {
    private static final PayloadTypeRegistry<class_9129> S2C = new PayloadTypeRegistry<>("S2C");
    private static final PayloadTypeRegistry<class_9129> C2S = new PayloadTypeRegistry<>("C2S");

    private final String side;
    private final Map<class_2960, class_9139<? super B, ?>> codecs = new ConcurrentHashMap<>();

    private PayloadTypeRegistry(String side) { this.side = side; }

    public static PayloadTypeRegistry<class_9129> playS2C() { return S2C; }
    public static PayloadTypeRegistry<class_9129> playC2S() { return C2S; }

    public <T extends class_8710> void register(class_8710.class_9154<T> id, class_9139<? super B, T> codec) {
        if (codecs.putIfAbsent(id.id(), codec) != null) throw new IllegalArgumentException("Packet type " + id.id() + " is already registered!");
    }

    @SuppressWarnings("unchecked")
    public <T extends class_8710> T transmit(T payload, B buf) {
        // transmit has no counterpart in Fabric API and stands in for the connection's encode and
        // decode on one buffer.
        class_9139<B, T> codec = (class_9139<B, T>) codecs.get(payload.method_56479().id());
        if (codec == null) throw new IllegalArgumentException("Payload " + payload.method_56479().id() + " is not registered for " + side);
        codec.encode(buf, payload);
        return codec.decode(buf);
    }
}
