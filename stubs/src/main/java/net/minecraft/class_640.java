package net.minecraft;

import com.mojang.authlib.GameProfile;

/**
 * Stand-in for Minecraft's PlayerListEntry: a player's profile and skin (the default one here).
 */
public class class_640 {
    static final class_8685 DEFAULT_SKIN = new class_8685(class_2960.method_60655("minecraft", "textures/entity/player/wide/steve.png"),
            null, null, null, class_8685.class_7920.field_41123, true);

    private final GameProfile profile;

    public class_640(GameProfile profile, boolean secureChatEnforced) {
        this.profile = profile;
    }

    public GameProfile method_2966() {
        return profile;
    }

    public class_8685 method_52810() {
        return DEFAULT_SKIN;
    }
}
