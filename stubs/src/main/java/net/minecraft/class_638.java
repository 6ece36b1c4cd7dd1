package net.minecraft;

/**
 * Stand-in for Minecraft's ClientWorld: the world a joined client's player is in.
 */
public class class_638 {
}
