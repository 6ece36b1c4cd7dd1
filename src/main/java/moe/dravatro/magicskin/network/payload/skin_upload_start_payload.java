/*
 * Opens a split skin upload under the "magicskin:skin_upload_start" ID by giving the player UUID,
 * the model type, the expected chunk count and the total byte size. The model type is sent only
 * here, since chunk payloads hold just the UUID, an index and bytes.
 */
package moe.dravatro.magicskin.network.payload;

import java.util.UUID;

import moe.dravatro.magicskin.Utils.Codecs;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9135;
import net.minecraft.class_9139;

// 皮肤分块上传 Payload
public record skin_upload_start_payload(
        UUID playerUUID,
        String modelType,
        int totalChunks,
        int totalSize
) implements class_8710 {
    public static final class_9154<skin_upload_start_payload> ID =
            new class_9154<>(class_2960.method_60655("magicskin", "skin_upload_start"));

    /**
     * Unlike the three-field codecs used elsewhere, this one has four fields, and the wire order
     * is UUID, string, int, int. Both counts share the same int codec, so swapping totalChunks and
     * totalSize would still decode but give wrong values.
     */
    public static final class_9139<class_9129, skin_upload_start_payload> CODEC = class_9139.method_56905(
            Codecs.UUID_CODEC, skin_upload_start_payload::playerUUID,
            class_9135.field_48554, skin_upload_start_payload::modelType,
            class_9135.field_49675, skin_upload_start_payload::totalChunks,
            class_9135.field_49675, skin_upload_start_payload::totalSize,
            skin_upload_start_payload::new
    );

    @Override
    public class_9154<? extends class_8710> method_56479() {
        return ID;
    }
}
