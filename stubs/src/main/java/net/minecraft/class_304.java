package net.minecraft;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for Minecraft's KeyBinding: pressed while its key is held with no screen open.
 */
public class class_304 {
    private static final List<class_304> ALL = new CopyOnWriteArrayList<>();

    private final int code;
    private boolean pressed;

    public class_304(String translationKey, class_3675.class_307 type, int code, String category) {
        this.code = code;
    }

    public boolean method_1434() {
        return pressed;
    }

    /**
     * Host: the registered bindings; KeyBindingHelper adds to them.
     */
    public static void register(class_304 binding) {
        ALL.add(binding);
    }

    public static List<class_304> all() {
        return ALL;
    }

    public int code() {
        return code;
    }

    static void setKeyPressed(int code, boolean pressed) {
        for (class_304 binding : ALL) {
            if (binding.code == code) {
                binding.pressed = pressed;
            }
        }
    }

    static void unpressAll() {
        for (class_304 binding : ALL) {
            binding.pressed = false;
        }
    }
}
