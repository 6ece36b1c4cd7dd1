/*
 * One piece of a split skin upload, sent under the "magicskin:skin_upload_chunk" ID. Each payload
 * holds the uploading player's UUID, the chunk's index and its bytes. The model type and size are
 * not here; they travel in the start payload, and the chunks are tied to it only through the
 * shared UUID.
 */
package moe.dravatro.magicskin.network.payload;

import java.util.UUID;

import moe.dravatro.magicskin.Utils.Codecs;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9135;
import net.minecraft.class_9139;

public record skin_upload_chunk_payload(
        UUID playerUUID,
        int chunkIndex,
        byte[] chunkData
) implements class_8710 {

    public static final class_8710.class_9154<skin_upload_chunk_payload> ID =
            new class_8710.class_9154<>(class_2960.method_60655("magicskin", "skin_upload_chunk"));

    /**
     * Wire order is UUID, int index, then the byte array; reordering these pairs breaks decoding
     * of payloads sent in the old order.
     */
    public static final class_9139<class_9129, skin_upload_chunk_payload> CODEC =
            class_9139.method_56436(
                    Codecs.UUID_CODEC,
                    skin_upload_chunk_payload::playerUUID,
                    class_9135.field_49675,
                    skin_upload_chunk_payload::chunkIndex,
                    class_9135.field_48987,
                    skin_upload_chunk_payload::chunkData,
                    skin_upload_chunk_payload::new
            );

    @Override
    public class_9154<? extends class_8710> method_56479() {
        return ID;
    }

}
