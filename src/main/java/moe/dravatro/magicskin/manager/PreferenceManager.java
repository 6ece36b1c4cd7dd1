/*
 * Keeps per-skin settings (a model string and an integer key code) in an in-memory map keyed by
 * the lowercased skin file name, and mirrors that map to a pretty-printed JSON file under
 * ./magicskin/preferences. Every public accessor loads the file the first time it is called,
 * guarded by isLoaded. Every change that goes through rewrites the whole file from the map. The
 * JSON holds one object per skin name. "model" and "key" are left out when they are null or -1,
 * and loading turns missing fields back into those defaults.
 */
package moe.dravatro.magicskin.manager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import moe.dravatro.magicskin.MagicSkin;
import moe.dravatro.magicskin.Utils.UtilsClientSide;

public class PreferenceManager {
    private static final String PREFERENCE_DIR = "./magicskin/preferences";
    private static final String PREFERENCE_FILE = "preferences.json";
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Keys are lowercased skin file names. Values are mutable and are changed in place by the
     * setters, then written out by savePreferences.
     */
    private static Map<String, SkinPreference> preferenceCache = new HashMap<>();
    /**
     * Set only when loadPreferences finishes without an exception. If creating the directory or
     * parsing the file fails, it stays false and the next accessor tries to load again.
     */
    private static boolean isLoaded = false;

    /**
     * 皮肤偏好设置类
     */
    public static class SkinPreference {
        private String model;  // 模型类型
        /**
         * -1 means no shortcut. savePreferences omits the field for -1, and getShortcutKey also
         * returns -1 for unknown skins.
         */
        private int key = -1;  // 快捷键

        public SkinPreference() {}

        public SkinPreference(String model, int key) {
            this.model = model;
            this.key = key;
        }

        public String getModel() {
            return model;
        }

        public void setModel(String model) {
            this.model = model;
        }

        public int getKey() {
            return key;
        }

        public void setKey(int key) {
            this.key = key;
        }
    }

    /**
     * 加载所有皮肤偏好
     */
    public static void loadPreferences() {
        try {
            Path prefDir = Paths.get(PREFERENCE_DIR);
            if (!Files.exists(prefDir)) {
                Files.createDirectories(prefDir);
            }

            File prefFile = new File(PREFERENCE_DIR, PREFERENCE_FILE);
            if (prefFile.exists()) {
                try (FileReader reader = new FileReader(prefFile)) {
                    // If the top-level JSON is not an object, this throws into the outer catch.
                    // The cache then keeps its previous contents and isLoaded stays false.
                    JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                    // Cleared only after the file parsed, so an unreadable file never wipes
                    // entries already in memory.
                    preferenceCache.clear();

                    json.entrySet().forEach(entry -> {
                        // Per-entry guard: an entry such as "foo": 3 is not an object, so it is
                        // skipped with a warning while the other entries still load.
                        try {
                            JsonObject prefObj = entry.getValue().getAsJsonObject();
                            String model = prefObj.has("model") ? prefObj.get("model").getAsString() : null;
                            // Missing fields fall back to the defaults, so {"model":"slim"} loads
                            // as model "slim" with key -1.
                            int key = prefObj.has("key") ? prefObj.get("key").getAsInt() : -1;
                            preferenceCache.put(entry.getKey(), new SkinPreference(model, key));
                        } catch (Exception ex) {
                            MagicSkin.LOGGER.warn("Failed to load preference for " + entry.getKey(), ex);
                        }
                    });

                    MagicSkin.LOGGER.info("Loaded " + preferenceCache.size() + " model preferences");
                }
            }

            // Also reached when no file exists yet, so an empty cache counts as loaded.
            isLoaded = true;
        } catch (Exception e) {
            MagicSkin.LOGGER.error("Error loading model preferences", e);
        }
    }

    /**
     * 保存皮肤偏好
     */
    private static void savePreferences() {
        try {
            Path prefDir = Paths.get(PREFERENCE_DIR);
            if (!Files.exists(prefDir)) {
                Files.createDirectories(prefDir);
            }

            File prefFile = new File(PREFERENCE_DIR, PREFERENCE_FILE);
            JsonObject json = new JsonObject();

            // Every cached entry is written. One with a null model and key -1 becomes an empty
            // object {} and loads back the same way.
            preferenceCache.forEach((skinName, pref) -> {
                JsonObject prefObj = new JsonObject();
                if (pref.getModel() != null) {
                    prefObj.addProperty("model", pref.getModel());
                }
                if (pref.getKey() != -1) {
                    prefObj.addProperty("key", pref.getKey());
                }
                json.add(skinName, prefObj);
            });

            // FileWriter truncates the old file. A failure is only logged, and the in-memory map
            // keeps the change.
            try (FileWriter writer = new FileWriter(prefFile)) {
                GSON.toJson(json, writer);
            }

            MagicSkin.LOGGER.info("Saved model preferences");
        } catch (Exception e) {
            MagicSkin.LOGGER.error("Error saving model preferences", e);
        }
    }

    /**
     * 设置皮肤的模型偏好
     * @param skinFileName 皮肤文件名
     * @param modelType 模型类型
     */
    public static void setModelPreference(String skinFileName, String modelType) {
        if (!isLoaded) {
            loadPreferences();
        }

        // Lowercasing makes "Steve.PNG" and "steve.png" share one entry. The log line still prints
        // the name as given.
        String normalizedFileName = skinFileName.toLowerCase();
        SkinPreference pref = preferenceCache.get(normalizedFileName);
        if (pref == null) {
            // An empty entry is created so a model and a shortcut key can live in the same record.
            pref = new SkinPreference();
            preferenceCache.put(normalizedFileName, pref);
        }
        
        // Returns without touching the disk when the model is unchanged. A null modelType throws a
        // NullPointerException here.
        if (modelType.equals(pref.getModel())) {
            return;
        }
        
        pref.setModel(modelType);
        savePreferences();
        MagicSkin.LOGGER.info("Set model preference for " + skinFileName + " to " + modelType);
    }

    /**
     * 获取皮肤的模型偏好
     * @param skinFileName 皮肤文件名
     * @return 模型类型，如果未设置则返回 null
     */
    public static String getModelPreference(String skinFileName) {
        if (!isLoaded) {
            loadPreferences();
        }

        String normalizedFileName = skinFileName.toLowerCase();
        SkinPreference pref = preferenceCache.get(normalizedFileName);
        return pref != null ? pref.getModel() : null;
    }

    /**
     * 通过 ModelType 枚举设置模型偏好
     * @param skinFileName 皮肤文件名
     * @param modelType 模型类型枚举
     */
    public static void setModelPreference(String skinFileName, UtilsClientSide.ModelType modelType) {
        setModelPreference(skinFileName, modelType.getId());
    }

    /**
     * 移除皮肤的模型偏好
     * @param skinFileName 皮肤文件名
     */
    public static void removePreference(String skinFileName) {
        if (!isLoaded) {
            loadPreferences();
        }

        String normalizedFileName = skinFileName.toLowerCase();
        // Drops the whole entry, shortcut key included. The file is rewritten only when an entry
        // existed.
        if (preferenceCache.remove(normalizedFileName) != null) {
            savePreferences();
            MagicSkin.LOGGER.info("Removed model preference for " + skinFileName);
        }
    }

    /**
     * 设置皮肤的快捷键
     * @param skinFileName 皮肤文件名
     * @param keyCode 键盘按键码（-1 表示清除快捷键）
     */
    public static void setShortcutKey(String skinFileName, int keyCode) {
        if (!isLoaded) {
            loadPreferences();
        }

        String normalizedFileName = skinFileName.toLowerCase();
        SkinPreference pref = preferenceCache.get(normalizedFileName);
        if (pref == null) {
            pref = new SkinPreference();
            preferenceCache.put(normalizedFileName, pref);
        }

        // Unlike setModelPreference, this saves even when the key is unchanged.
        pref.setKey(keyCode);

        savePreferences();
        MagicSkin.LOGGER.info("Set shortcut key for " + skinFileName + " to " + keyCode);
    }

    /**
     * 获取皮肤的快捷键
     * @param skinFileName 皮肤文件名
     * @return 键盘按键码，如果未设置则返回 -1
     */
    public static int getShortcutKey(String skinFileName) {
        if (!isLoaded) {
            loadPreferences();
        }

        String normalizedFileName = skinFileName.toLowerCase();
        SkinPreference pref = preferenceCache.get(normalizedFileName);
        return pref != null ? pref.getKey() : -1;
    }

    /**
     * 清除皮肤的快捷键
     * @param skinFileName 皮肤文件名
     */
    public static void removeShortcutKey(String skinFileName) {
        // The entry stays in the map. It is saved without a "key" field, keeping any model it has.
        setShortcutKey(skinFileName, -1);
    }

    public static String getSkinByShortcutKey(int keyCode) {
        if (!isLoaded) {
            loadPreferences();
        }

        // Linear scan in HashMap order, so if two skins share a key, which one is returned is not
        // fixed. The name returned is the lowercased key. A keyCode of -1 matches any entry
        // without a shortcut.
        for (Map.Entry<String, SkinPreference> entry : preferenceCache.entrySet()) {
            if (entry.getValue().getKey() == keyCode) {
                return entry.getKey();
            }
        }
        return null;
    }
}
