package net.fabricmc.loader.api;

import net.fabricmc.api.EnvType;

import stubs.loader.Launch;

/**
 * Stand-in for Fabric Loader's API: answers the side that the loader stand-in was started with.
 */
public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    public EnvType getEnvironmentType() {
        return Launch.side();
    }
}
