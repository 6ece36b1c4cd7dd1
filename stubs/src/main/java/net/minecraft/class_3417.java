package net.minecraft;

/**
 * Stand-in for Minecraft's SoundEvents: the two that the mod plays, named by their fields.
 */
public final class class_3417 {
    public static final class_3414 field_17481 = new class_3414("class_3417.field_17481");
    public static final class_3414 field_15008 = new class_3414("class_3417.field_15008");
}
