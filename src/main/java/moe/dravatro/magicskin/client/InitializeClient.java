/*
 * Client entry point: it registers the client network receivers first, then the skin key binding
 * and its per-tick key polling.
 */
package moe.dravatro.magicskin.client;

import moe.dravatro.magicskin.network.SkinNetworkManager;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

public class InitializeClient implements ClientModInitializer {

    @Environment(EnvType.CLIENT)
    public void onInitializeClient() {
        SkinNetworkManager.registerClientReceiver();
        ClientKeyBinding.SkinKeyRegister();
    }
}
