package net.minecraft;

import com.mojang.authlib.GameProfile;

import stubs.game.Connection;

/**
 * Stand-in for Minecraft's ServerPlayerEntity: a joined player and its connection.
 */
public class class_3222 {
    private final GameProfile profile;
    public final Connection connection;

    public class_3222(GameProfile profile, Connection connection) {
        this.profile = profile;
        this.connection = connection;
    }

    public GameProfile method_7334() {
        return profile;
    }
}
