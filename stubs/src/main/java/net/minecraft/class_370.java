package net.minecraft;

/**
 * Stand-in for Minecraft's SystemToast and its Type.
 */
public class class_370 {
    final class_2561 title;
    final class_2561 description;

    public class_370(class_9037 type, class_2561 title, class_2561 description) {
        this.title = title;
        this.description = description;
    }

    public enum class_9037 {
        field_47588
    }
}
