package net.minecraft;

/**
 * Stand-in for Minecraft's SkinTextures (texture, model) and its Model.
 */
public record class_8685(class_2960 comp_1626, String textureUrl, class_2960 capeTexture, class_2960 elytraTexture, class_7920 comp_1629, boolean secure) {
    public enum class_7920 {
        field_41122("slim"), field_41123("default");

        private final String name;

        class_7920(String name) {
            this.name = name;
        }

        public String method_52856() {
            return name;
        }
    }
}
