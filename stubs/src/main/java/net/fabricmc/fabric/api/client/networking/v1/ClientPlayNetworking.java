package net.fabricmc.fabric.api.client.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.class_310;
import net.minecraft.class_634;
import net.minecraft.class_8710;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for Fabric API's client networking. Receivers run on the connection's thread.
 */
public final class ClientPlayNetworking {
    private static final Logger LOGGER = LoggerFactory.getLogger("ClientPlayNetworking");
    private static final Map<String, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();

    public static <T extends class_8710> boolean registerGlobalReceiver(class_8710.class_9154<T> type, PlayPayloadHandler<T> handler) {
        return RECEIVERS.putIfAbsent(type.id().toString(), handler) == null;
    }

    public static void send(class_8710 payload) {
        class_634 handler = class_310.method_1551().method_1562();
        if (handler == null) {
            throw new IllegalStateException("Cannot send packets when not in game!");
        }
        handler.connection.sendPayload(payload.method_56479().id().toString(), PayloadTypeRegistry.playC2S().encode(payload));
    }

    /**
     * Host: decodes a payload that the server sent and hands it to its receiver.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void receive(class_310 client, String id, byte[] data) {
        PlayPayloadHandler handler = RECEIVERS.get(id);
        if (handler == null) {
            LOGGER.warn("No receiver for payload {}", id);
            return;
        }
        // Runs the handler on whichever thread calls receive, unlike Fabric API, which runs play
        // payload handlers on the client thread.
        handler.receive(PayloadTypeRegistry.playS2C().decode(id, data), new Context(client));
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends class_8710> {
        void receive(T payload, Context context);
    }

    /**
     * Carries only the client, unlike Fabric API's Context, which also gives the player and a
     * response sender.
     */
    public record Context(class_310 client) {}
}
