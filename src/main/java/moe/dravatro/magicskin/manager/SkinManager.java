/*
 * Client-side bridge between the network layer and the skin cache. update sends a get_skin_payload
 * request for a UUID from the class_156.method_18349() executor. ApplySkinToCache takes the image
 * bytes that come back, decodes them through UtilsClientSide and settles on a model type. It then
 * registers the image as a texture and stores it in UtilsClientSide.SkinCache under the player's
 * UUID, releasing the texture of any entry it replaces.
 */
package moe.dravatro.magicskin.manager;

import java.util.UUID;

import moe.dravatro.magicskin.MagicSkin;
import moe.dravatro.magicskin.Utils.UtilsClientSide;
import moe.dravatro.magicskin.network.payload.get_skin_payload;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_1043;
import net.minecraft.class_156;
import net.minecraft.class_2960;
import net.minecraft.class_310;

public class SkinManager {
    public static void update(UUID uuid)  {
        // The send runs on the executor, so the caller returns right away without waiting for the
        // packet.
        class_156.method_18349().execute(()->getSkin(uuid));
    }

    private static void getSkin(UUID uuid) {
        get_skin_payload packet = new get_skin_payload(uuid);
        ClientPlayNetworking.send(packet);
    }

    public static void ApplySkinToCache(byte[] skin, UUID uuid, String modelType) {
        try {
            class_1043 rawImage = UtilsClientSide.getImageFromBytes(skin);
            // If decoding yields null, nothing changes and the cache keeps the player's previous
            // skin.
            if (rawImage != null) {
                UtilsClientSide.ModelType type;
                // "slim" maps to ALEX and "default" to STEVE. Any other string, for example
                // "auto", lets detectModelType inspect the image. A null modelType throws and ends
                // in the catch below.
                if (modelType.equals("slim")) {
                    type = UtilsClientSide.ModelType.ALEX;
                }else if (modelType.equals("default")){
                    type = UtilsClientSide.ModelType.STEVE;
                }else {
                    type = UtilsClientSide.detectModelType(rawImage);
                }
                // The registration name is built from the UUID, so each player always reuses the
                // same name, e.g. magicskin_ followed by the UUID string.
                class_2960 texture = class_310.method_1551().method_1531().method_4617("magicskin_" + uuid.toString(), rawImage);
                UtilsClientSide.Data old = UtilsClientSide.SkinCache.put(uuid,new UtilsClientSide.Data(uuid,type,texture));
                // The old texture is released only after the new entry is in the map, so SkinCache
                // never points at a released texture.
                if (old != null) {
                    class_310.method_1551().method_1531().method_4615(old.skin());
                }
            }
        }catch (Exception e) {
            MagicSkin.errorLog(e.getMessage());
        }

    }
}
