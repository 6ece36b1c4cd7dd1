/*
 * Hooks class_640 so each new instance asks SkinManager to update the skin for its profile's UUID,
 * and getSkinTexture returns a skin from UtilsClientSide.SkinCache whenever that cache holds the
 * UUID. The two hooks share only that UUID-keyed cache.
 */
package moe.dravatro.magicskin.mixin;

import com.mojang.authlib.GameProfile;

import java.util.UUID;

import moe.dravatro.magicskin.Utils.UtilsClientSide;
import moe.dravatro.magicskin.manager.SkinManager;

import net.minecraft.class_2960;
import net.minecraft.class_640;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = class_640.class,priority = 1)
public class PlayerSkin {

    /**
     * Shadowed so the cached model type id can be written into this instance along with the
     * returned skin.
     */
    @Shadow
    @Nullable
    private String field_3745;

    /**
     * Runs at the tail of the constructor, after its own body has finished.
     */
    @Inject(method = "<init>",at = @At("TAIL"))
    public void init(GameProfile profile, boolean secureChat, CallbackInfo ci){
        SkinManager.update(profile.getId());
    }

    // Returns the cached skin (and sets its model type) for players present in the skin cache
    @Inject(method = "getSkinTexture",at = @At("HEAD"),cancellable = true)
    public void getSkinTexture(CallbackInfoReturnable<class_2960> cir){
        GameProfile gameProfile = ((class_640) (Object) this).method_2966();
        UUID uuid = gameProfile.getId();
        // If the UUID is absent, the callback is left uncancelled and the normal texture lookup
        // runs.
        if (UtilsClientSide.SkinCache.containsKey(uuid)){
            UtilsClientSide.Data data = UtilsClientSide.SkinCache.get(uuid);
            this.field_3745 = data.type().getId();
            cir.setReturnValue(data.skin());
        }
    }

}
