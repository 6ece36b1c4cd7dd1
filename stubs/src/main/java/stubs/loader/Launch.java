/*
 * Loads every fabric.mod.json found with no dependency or version checks, which Fabric Loader
 * makes before anything runs.
 */
package stubs.loader;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.ModInitializer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;

/**
 * Stand-in for Fabric Loader's launcher. Usage: {@code server [port]} or
 * {@code client <name> [host:port]}. Reads every fabric.mod.json on the class path, sets Mixin up
 * for the side with the configs named there, calls the main entrypoints, then on a client the
 * client entrypoints, then starts the game stand-in. Its classes come from the game class loader.
 */
public final class Launch {
    private static final Logger LOGGER = LoggerFactory.getLogger("FabricLoader");
    static ClassLoader loader;
    private static EnvType side;

    public static EnvType side() {
        return side;
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        side = EnvType.valueOf(args[0].toUpperCase(Locale.ROOT));
        loader = ClassLoader.getSystemClassLoader() instanceof GameClassLoader game ? game : new GameClassLoader(Launch.class.getClassLoader());
        Thread.currentThread().setContextClassLoader(loader);

        List<JsonObject> mods = new ArrayList<>();
        for (URL url : Collections.list(loader.getResources("fabric.mod.json"))) {
            try (InputStreamReader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                mods.add(JsonParser.parseReader(reader).getAsJsonObject());
            }
        }
        LOGGER.info("Loading {} mods for {}", mods.size(), side);

        MixinBootstrap.init();
        MixinEnvironment.getDefaultEnvironment().setSide(side == EnvType.CLIENT ? MixinEnvironment.Side.CLIENT : MixinEnvironment.Side.SERVER);
        for (JsonObject mod : mods) {
            // Each mixins entry must be a string here; Fabric Loader also takes an object naming a
            // config and its environment.
            for (String config : strings(mod, "mixins")) {
                Mixins.addConfiguration(config);
            }
        }
        MixinService.phase.accept(MixinEnvironment.Phase.DEFAULT);

        for (JsonObject mod : mods) {
            // Each entrypoint must be a class name; Fabric Loader also takes objects with an
            // adapter, and method or field references.
            for (String entrypoint : strings(mod.getAsJsonObject("entrypoints"), "main")) {
                ((ModInitializer) create(entrypoint)).onInitialize();
            }
        }
        if (side == EnvType.CLIENT) {
            for (JsonObject mod : mods) {
                for (String entrypoint : strings(mod.getAsJsonObject("entrypoints"), "client")) {
                    ((ClientModInitializer) create(entrypoint)).onInitializeClient();
                }
            }
        }

        String game = side == EnvType.CLIENT ? "net.minecraft.client.main.Main" : "net.minecraft.server.Main";
        Class.forName(game, true, loader).getMethod("main", String[].class).invoke(null, (Object) Arrays.copyOfRange(args, 1, args.length));
    }

    private static List<String> strings(JsonObject object, String member) {
        List<String> values = new ArrayList<>();
        if (object != null && object.has(member)) {
            for (JsonElement element : object.getAsJsonArray(member)) {
                values.add(element.getAsString());
            }
        }
        return values;
    }

    private static Object create(String className) throws ReflectiveOperationException {
        return Class.forName(className, true, loader).getDeclaredConstructor().newInstance();
    }
}
