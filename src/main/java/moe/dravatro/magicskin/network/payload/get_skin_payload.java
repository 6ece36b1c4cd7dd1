/*
 * Carries a request for one player's skin, named only by a UUID, as a network payload under the
 * "magicskin:get_skin" ID.
 */
package moe.dravatro.magicskin.network.payload;

import java.util.UUID;

import moe.dravatro.magicskin.Utils.Codecs;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public record get_skin_payload(UUID targetUUID) implements class_8710 {
    public static final class_9154<get_skin_payload> ID = new class_9154<>(class_2960.method_60655("magicskin", "get_skin"));
    /**
     * The codec has a single UUID field, which decoding passes straight to the canonical
     * constructor.
     */
    public static final class_9139<class_9129, get_skin_payload> CODEC = class_9139
            .method_56434(Codecs.UUID_CODEC, get_skin_payload::targetUUID, get_skin_payload::new);

    @Override
    public class_9154<? extends class_8710> method_56479() {
        return ID;
    }

}
