/*
 * Hooks class_640 so that each new instance asks the server for the player's custom skin. Its skin
 * getter, method_52810, returns a class_8685 built from UtilsClientSide.SkinCache whenever the
 * cache holds that player's UUID. Until the server's reply fills the cache, the original getter
 * runs unchanged.
 */
package moe.dravatro.magicskin.mixin;

import com.mojang.authlib.GameProfile;

import java.util.UUID;

import moe.dravatro.magicskin.Utils.UtilsClientSide;
import moe.dravatro.magicskin.manager.SkinManager;

import net.minecraft.class_2960;
import net.minecraft.class_640;
import net.minecraft.class_8685;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = class_640.class,priority = 1)
public class PlayerListEntryMixin {

    /**
     * Runs after the constructor body, sending the request as soon as the entry exists. The reply
     * arrives asynchronously through SkinManager.ApplySkinToCache.
     */
    @Inject(method = "<init>",at =@At("TAIL"))
    public void init(GameProfile profile, boolean secureChat, CallbackInfo callbackInfo) {
        SkinManager.update(profile.getId());
    }

    /**
     * Injected at the head and cancellable: calling setReturnValue skips the rest of the original
     * method. When nothing is cached, the original code runs as normal.
     */
    @Inject(method = "method_52810",at = @At("HEAD"),cancellable = true)
    public void getSkinTexture(CallbackInfoReturnable<class_8685> callbackInfoReturnable) {
        class_640 instance = ((class_640) (Object) this);
        GameProfile gameProfile = instance.method_2966();
        UUID uuid = gameProfile.getId();

        if (UtilsClientSide.SkinCache.containsKey(uuid)) {
            UtilsClientSide.Data data = UtilsClientSide.SkinCache.get(uuid);
            class_8685 customSkin = createPlayerSkin(data);
            callbackInfoReturnable.setReturnValue(customSkin);
        }
    }

    @Unique
    private class_8685 createPlayerSkin(UtilsClientSide.Data data) {
        class_2960 skinTexture = data.skin();
        // ALEX maps to field_41122. Every other type, STEVE included, maps to field_41123.
        class_8685.class_7920 model = (data.type() == UtilsClientSide.ModelType.ALEX)
                ? class_8685.class_7920.field_41122
                : class_8685.class_7920.field_41123;

        // Only the texture and the model come from the cache. The three other references are
        // passed as null and the final flag as true.
        return new class_8685(skinTexture, null, null, null, model, true);
    }

}
