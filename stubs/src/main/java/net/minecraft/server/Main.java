package net.minecraft.server;

/**
 * Stand-in for Minecraft's dedicated server main. Argument: the port (default 25565).
 */
public class Main {
    public static void main(String[] args) throws Exception {
        new MinecraftServer().run(args.length > 0 ? Integer.parseInt(args[0]) : 25565);
    }
}
