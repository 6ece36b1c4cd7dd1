/*
 * Payload under the "magicskin:update_skin" ID with the same three fields as skin_upload_payload
 * and skin_response_payload. Only this ID tells the three apart on the wire.
 */
package moe.dravatro.magicskin.network.payload;

import java.util.UUID;

import moe.dravatro.magicskin.Utils.Codecs;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9135;
import net.minecraft.class_9139;

public record update_skin_payload(UUID playerUUID, byte[] skinData, String modelType) implements class_8710 {
    public static final class_9154<update_skin_payload> ID = new class_9154<>(class_2960.method_60655("magicskin", "update_skin"));
    /**
     * The field order (UUID, bytes, string) must match on both ends, because decoding hands the
     * values to the constructor by position.
     */
    public static final class_9139<class_9129, update_skin_payload> CODEC = class_9139.method_56436(
            Codecs.UUID_CODEC, update_skin_payload::playerUUID,
            class_9135.field_48987, update_skin_payload::skinData,
            class_9135.field_48554, update_skin_payload::modelType,
            update_skin_payload::new
            );

    @Override
    public class_9154<? extends class_8710> method_56479() {
        return ID;
    }

}
