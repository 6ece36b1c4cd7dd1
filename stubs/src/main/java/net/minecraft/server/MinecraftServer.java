/*
 * Handles each client on its own thread and runs queued tasks on the server thread as they come,
 * without the game's twenty ticks a second.
 */
package net.minecraft.server;

import com.mojang.authlib.GameProfile;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_3222;
import net.minecraft.class_3324;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import stubs.game.Connection;

/**
 * Stand-in for Minecraft's dedicated server: accepts clients on 127.0.0.1, keeps the joined
 * players, tells every client who is on, hands each payload to its receiver, and runs the tasks
 * given to execute on the server thread.
 */
public class MinecraftServer {
    private static final Logger LOGGER = LoggerFactory.getLogger("Minecraft");

    private final BlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();
    private final class_3324 playerManager = new class_3324();
    private Thread thread;

    public class_3324 method_3760() {
        return playerManager;
    }

    public void execute(Runnable task) {
        if (Thread.currentThread() == thread) {
            task.run();
        } else {
            tasks.add(task);
        }
    }

    /**
     * Host: listens on 127.0.0.1 and the port, then runs the server thread.
     */
    public void run(int port) throws IOException, InterruptedException {
        thread = Thread.currentThread();
        // Binds only the loopback address, where the game's server binds the configured address or
        // every interface.
        ServerSocket serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(() -> {
            try {
                while (true) {
                    Socket socket = serverSocket.accept();
                    new Thread(() -> serve(socket), "Server connection").start();
                }
            } catch (IOException e) {
                LOGGER.error("Stopped accepting connections", e);
            }
        }, "Server acceptor");
        acceptor.setDaemon(true);
        acceptor.start();
        LOGGER.info("Done! Listening on 127.0.0.1:{}", serverSocket.getLocalPort());
        while (true) {
            Runnable task = tasks.take();
            try {
                task.run();
            } catch (RuntimeException e) {
                LOGGER.error("Error executing task", e);
            }
        }
    }

    private void serve(Socket socket) {
        class_3222 player = null;
        try (Connection connection = new Connection(socket)) {
            String name = connection.read().id();
            // Takes the sent name as is and gives it the offline UUID, with no login or session
            // check as in online mode.
            class_3222 joined = player = new class_3222(new GameProfile(Connection.offlineUuid(name), name), connection);
            execute(() -> {
                playerManager.method_14571().add(joined);
                LOGGER.info("{} joined the game", name);
                sendPlayerList();
            });
            while (true) {
                Connection.Frame frame = connection.read();
                try {
                    ServerPlayNetworking.receive(this, joined, frame.id(), frame.data());
                } catch (RuntimeException e) {
                    LOGGER.error("Error handling payload {}", frame.id(), e);
                }
            }
        } catch (IOException e) {
            if (player != null) {
                class_3222 left = player;
                execute(() -> {
                    playerManager.method_14571().remove(left);
                    LOGGER.info("{} left the game", left.method_7334().getName());
                    sendPlayerList();
                });
            }
        }
    }

    private void sendPlayerList() {
        StringBuilder list = new StringBuilder();
        for (class_3222 player : playerManager.method_14571()) {
            list.append(player.method_7334().getId()).append(' ').append(player.method_7334().getName()).append('\n');
        }
        byte[] bytes = list.toString().getBytes(StandardCharsets.UTF_8);
        for (class_3222 player : playerManager.method_14571()) {
            player.connection.send(Connection.PLAYERS, "", bytes);
        }
    }
}
