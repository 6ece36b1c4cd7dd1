package moe.dravatro.magicskin;

import moe.dravatro.magicskin.network.SkinNetworkManager;

import net.fabricmc.api.ModInitializer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Common entry point, which Fabric runs on both the client and the server.
 */
public class MagicSkin implements ModInitializer {
	public static final String MOD_ID = "magicskin";

    // This logger is used to write text to the console and the log file.
    // It is considered best practice to use your mod id as the logger's name.
    // That way, it's clear which mod wrote info, warnings, and errors.
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);


    /**
     * The logger is already named after MOD_ID, so the "[MagicSkin]" tag repeats the source inside
     * the message text.
     */
    public static void errorLog(String error) {
        LOGGER.error("[MagicSkin] An error occurred: {}", error);
    }

	@Override
	public void onInitialize() {
        // Registers the receivers before LoadSkinData runs.
        SkinNetworkManager.registerServerReceiver();
        SkinNetworkManager.LoadSkinData();
		LOGGER.info("Hello Fabric world!");
	}
}
