package net.minecraft;

/**
 * Stand-in for Minecraft's PlayerModelPart: only the type is used.
 */
public enum class_1664 {
    field_7563
}
