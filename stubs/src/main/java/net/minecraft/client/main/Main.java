package net.minecraft.client.main;

import net.minecraft.class_310;

/**
 * Stand-in for Minecraft's client main. Arguments: the player name and the server's host:port
 * (default 127.0.0.1:25565).
 */
public class Main {
    public static void main(String[] args) throws Exception {
        String name = args.length > 0 ? args[0] : "Player";
        String address = args.length > 1 ? args[1] : "127.0.0.1:25565";
        int colon = address.lastIndexOf(':');
        new class_310(name).run(address.substring(0, colon), Integer.parseInt(address.substring(colon + 1)));
    }
}
