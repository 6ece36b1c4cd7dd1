/*
 * Registers the K key binding in the "MagicSkin" category and hooks the end of every client tick.
 * On each tick it opens UploadScreen while that binding reports a press, and then polls every
 * keyboard key for a new press. When a key is mapped to a saved skin by PreferenceManager, it
 * reads that file from the wardrobe folder and uploads it. keyStates keeps the previous tick's key
 * states so that a held key fires only once.
 */
package moe.dravatro.magicskin.client;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Stream;

import moe.dravatro.magicskin.Utils.UtilsClientSide;
import moe.dravatro.magicskin.manager.PreferenceManager;
import moe.dravatro.magicskin.manager.gui.UploadScreen;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.minecraft.class_2561;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3675;

import org.lwjgl.glfw.GLFW;

public class ClientKeyBinding {
    public static class_304 skinKeyBinding;

    /**
     * Key code to its pressed state on the last scanned tick; keys never seen count as not
     * pressed.
     */
    private static final Map<Integer, Boolean> keyStates = new HashMap<>();

    public static void SkinKeyRegister() {
        skinKeyBinding = KeyBindingHelper.registerKeyBinding(
                new class_304(
                        "openmenu",
                        class_3675.class_307.field_1668,
                        GLFW.GLFW_KEY_K,
                        "MagicSkin"
                )
        );


        // The screen check runs first, then the shortcut scan, on every tick.
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // 只有当K键被按下时，才会打开GUI菜单
            if (skinKeyBinding.method_1434()) {
                class_310.method_1551().method_1507(new UploadScreen());
            }
            checkShortcutKeys(client);
        });
    }

    private static void checkShortcutKeys(class_310 client) {
        // 检查是否有快捷键被按下
         if(client.field_1724 == null || client.field_1755 != null)
         {
             // On skipped ticks keyStates is not updated.
             return;
         }

        // 遍历所有可能的按键
        long window = client.method_22683().method_4490();
        // Polls every key code from GLFW_KEY_SPACE to GLFW_KEY_LAST directly through GLFW on every
        // tick, not through registered bindings.
        for (int keyCode = GLFW.GLFW_KEY_SPACE; keyCode <= GLFW.GLFW_KEY_LAST; keyCode++) {
            boolean isPressed = GLFW.glfwGetKey(window, keyCode) == GLFW.GLFW_PRESS;
            Boolean wasPressed = keyStates.getOrDefault(keyCode, false);

            // 检测按键的上升沿
            if (isPressed && !wasPressed) {
                String skinname = PreferenceManager.getSkinByShortcutKey(keyCode);
                if(skinname != null){
                    String modelType = PreferenceManager.getModelPreference(skinname);
                    // The path is relative to the working directory. Preferences keep the name
                    // lower-cased, so the file is matched ignoring case.
                    try (Stream<Path> files = Files.list(Paths.get("./magicskin/wardrobe/"))) {
                        // orElseThrow throws when no file matches, and the catch below turns that
                        // into a failure toast.
                        Path prefFile = files.filter(path -> path.getFileName().toString().equalsIgnoreCase(skinname)).findFirst().orElseThrow();
                        byte[] skinBytes = Files.readAllBytes(prefFile);
                        // Only the exact preference "slim" picks ALEX; null or any other value
                        // picks STEVE.
                        UtilsClientSide.uploadSkinToServer(skinBytes, Objects.equals(modelType, "slim") ? UtilsClientSide.ModelType.ALEX : UtilsClientSide.ModelType.STEVE);

                    } catch (Exception e) {
                        // Any failure, such as a missing folder, no match or a read error, shows
                        // this toast instead of propagating.
                        UtilsClientSide.showSystemToast(class_2561.method_43470("Failed"), class_2561.method_43470("Can't Read Skin file: " + skinname));
                    }

                }
            }

            // 更新按键状态
            keyStates.put(keyCode, isPressed);
        }
    }
}
