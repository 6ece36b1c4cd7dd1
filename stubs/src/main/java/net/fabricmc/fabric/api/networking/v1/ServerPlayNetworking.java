package net.fabricmc.fabric.api.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_3222;
import net.minecraft.class_8710;
import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for Fabric API's server networking. Receivers run on the connection's thread.
 */
public final class ServerPlayNetworking {
    private static final Logger LOGGER = LoggerFactory.getLogger("ServerPlayNetworking");
    private static final Map<String, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();

    public static <T extends class_8710> boolean registerGlobalReceiver(class_8710.class_9154<T> type, PlayPayloadHandler<T> handler) {
        return RECEIVERS.putIfAbsent(type.id().toString(), handler) == null;
    }

    public static void send(class_3222 player, class_8710 payload) {
        player.connection.sendPayload(payload.method_56479().id().toString(), PayloadTypeRegistry.playS2C().encode(payload));
    }

    /**
     * Host: decodes a payload that the player sent and hands it to its receiver.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void receive(MinecraftServer server, class_3222 player, String id, byte[] data) {
        PlayPayloadHandler handler = RECEIVERS.get(id);
        if (handler == null) {
            LOGGER.warn("No receiver for payload {}", id);
            return;
        }
        // The handler is called on the connection's reader thread here, while Fabric API calls
        // play payload handlers on the server thread.
        handler.receive(PayloadTypeRegistry.playC2S().decode(id, data), new Context(server, player));
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends class_8710> {
        void receive(T payload, Context context);
    }

    public record Context(MinecraftServer server, class_3222 player) {}
}
