/*
 * Holds three codecs; the game's PacketCodecs defines many more.
 */
package net.minecraft;

/**
 * Stand-in for Minecraft's PacketCodecs: byte array, string and int.
 */
public final class class_9135 {
    public static final class_9139<class_2540, byte[]> field_48987 = class_9139.method_56438((value, buf) -> buf.writeByteArray(value), class_2540::readByteArray);
    public static final class_9139<class_2540, String> field_48554 = class_9139.method_56438((value, buf) -> buf.method_10814(value), class_2540::readString);
    public static final class_9139<class_2540, Integer> field_49675 = class_9139.method_56438((value, buf) -> buf.method_53002(value), class_2540::readInt);
}
