package net.fabricmc.fabric.api.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

/**
 * Stand-in for Fabric API's payload type registry: one per direction, each id with its codec.
 * The host encodes and decodes payloads through it.
 */
public final class PayloadTypeRegistry {
    private static final PayloadTypeRegistry C2S = new PayloadTypeRegistry("C2S");
    private static final PayloadTypeRegistry S2C = new PayloadTypeRegistry("S2C");

    private final String direction;
    private final Map<String, class_9139<? super class_9129, ? extends class_8710>> codecs = new ConcurrentHashMap<>();

    private PayloadTypeRegistry(String direction) {
        this.direction = direction;
    }

    public static PayloadTypeRegistry playC2S() {
        return C2S;
    }

    public static PayloadTypeRegistry playS2C() {
        return S2C;
    }

    /**
     * Returns nothing here, where Fabric API's register returns the registered payload type. A
     * second registration of the same id throws in both.
     */
    public <T extends class_8710> void register(class_8710.class_9154<T> id, class_9139<? super class_9129, T> codec) {
        if (codecs.putIfAbsent(id.id().toString(), codec) != null) {
            throw new IllegalArgumentException(direction + " payload type " + id.id() + " is already registered");
        }
    }

    /**
     * The bytes that the codec registered for the payload's id writes.
     */
    @SuppressWarnings("unchecked")
    public byte[] encode(class_8710 payload) {
        class_9129 buf = new class_9129();
        ((class_9139<class_9129, class_8710>) codec(payload.method_56479().id().toString())).encode(buf, payload);
        return buf.toByteArray();
    }

    public class_8710 decode(String id, byte[] data) {
        return codec(id).decode(new class_9129(data));
    }

    private class_9139<? super class_9129, ? extends class_8710> codec(String id) {
        class_9139<? super class_9129, ? extends class_8710> codec = codecs.get(id);
        if (codec == null) {
            throw new IllegalArgumentException(direction + " payload type " + id + " is not registered");
        }
        return codec;
    }
}
