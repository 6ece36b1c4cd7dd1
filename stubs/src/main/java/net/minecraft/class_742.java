/*
 * Serves a skin from the player-list entry; without one it always gives the wide Steve skin, where
 * the game picks a default from the UUID.
 */
package net.minecraft;

import com.mojang.authlib.GameProfile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for Minecraft's AbstractClientPlayerEntity: its skin is its player-list entry's, as in
 * the game; sounds and messages are printed to the log.
 */
public class class_742 {
    private static final Logger LOGGER = LoggerFactory.getLogger("Minecraft");

    private final GameProfile profile;

    public class_742(class_638 world, GameProfile profile) {
        this.profile = profile;
    }

    public GameProfile method_7334() {
        return profile;
    }

    public class_8685 method_52814() {
        class_634 handler = class_310.method_1551().method_1562();
        class_640 entry = handler == null ? null : handler.entry(profile.getId());
        return entry != null ? entry.method_52810() : class_640.DEFAULT_SKIN;
    }

    public boolean method_7325() {
        return false;
    }

    public boolean method_7337() {
        return false;
    }

    public boolean method_7348(class_1664 part) {
        return true;
    }

    public boolean method_5733() {
        return false;
    }

    public class_2561 method_5476() {
        return method_5477();
    }

    public class_2561 method_5477() {
        return class_2561.method_43470(profile.getName());
    }

    public boolean method_16914() {
        return false;
    }

    public void method_5783(class_3414 sound, float volume, float pitch) {
        LOGGER.info("[Sound] {}", sound.id());
    }

    public void method_7353(class_2561 message, boolean overlay) {
        LOGGER.info(overlay ? "[Action bar] {}" : "[Chat] {}", message.getString());
    }
}
