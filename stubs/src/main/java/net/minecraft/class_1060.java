package net.minecraft;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for Minecraft's TextureManager: textures by id, dynamic ones numbered per prefix.
 */
public class class_1060 {
    private final Map<class_2960, class_1043> textures = new ConcurrentHashMap<>();
    private final Map<String, Integer> dynamicCounts = new ConcurrentHashMap<>();

    public class_2960 method_4617(String prefix, class_1043 texture) {
        int number = dynamicCounts.merge(prefix, 1, Integer::sum);
        class_2960 id = class_2960.method_60655("minecraft", "dynamic/" + prefix + "_" + number);
        method_4616(id, texture);
        return id;
    }

    public void method_4616(class_2960 id, class_1043 texture) {
        class_1043 old = textures.put(id, texture);
        if (old != null && old != texture) {
            old.close();
        }
    }

    public void method_4615(class_2960 id) {
        class_1043 texture = textures.remove(id);
        if (texture != null) {
            texture.close();
        }
    }

    /**
     * Host: the registered texture, or null.
     */
    public class_1043 get(class_2960 id) {
        return textures.get(id);
    }
}
