package net.minecraft;

import com.mojang.authlib.GameProfile;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.imageio.ImageIO;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.glfw.GLFWDropCallback;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import stubs.game.Connection;

/**
 * Stand-in for Minecraft's MinecraftClient: owns the window and hands its input on as the game
 * does, joins a server, and runs 20 ticks a second, the tasks given to execute and a frame of the
 * current screen, all on the thread that created it. F2 saves the frame in screenshots/, Tab
 * prints the player list.
 */
public class class_310 {
    private static final Logger LOGGER = LoggerFactory.getLogger("Minecraft");
    private static class_310 instance;

    public class_746 field_1724;
    public class_638 field_1687;
    public class_437 field_1755;
    public final class_327 field_1772 = new class_327();

    private final String name;
    private final Thread thread = Thread.currentThread();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final class_1060 textureManager = new class_1060();
    private final class_374 toastManager = new class_374();
    private final class_1041 window;
    private class_634 networkHandler;
    private double mouseX;
    private double mouseY;
    private final BufferedImage frame = new BufferedImage(class_1041.WIDTH, class_1041.HEIGHT, BufferedImage.TYPE_INT_RGB);

    public class_310(String name) {
        instance = this;
        this.name = name;
        this.window = new class_1041("Minecraft 1.21.1 - " + name);
        long handle = window.method_4490();
        GLFW.glfwSetKeyCallback(handle, (w, key, scancode, action, mods) -> onKey(key, scancode, action, mods));
        GLFW.glfwSetCharCallback(handle, (w, codePoint) -> onChar(codePoint));
        GLFW.glfwSetCursorPosCallback(handle, (w, x, y) -> onCursor(x, y));
        GLFW.glfwSetMouseButtonCallback(handle, (w, button, action, mods) -> onMouseButton(button, action));
        GLFW.glfwSetScrollCallback(handle, (w, x, y) -> onScroll(x, y));
        GLFW.glfwSetDropCallback(handle, (w, count, names) -> {
            List<Path> paths = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                paths.add(Path.of(GLFWDropCallback.getName(names, i)));
            }
            onDrop(paths);
        });
    }

    public static class_310 method_1551() {
        return instance;
    }

    public class_1041 method_22683() {
        return window;
    }

    public class_1060 method_1531() {
        return textureManager;
    }

    public class_374 method_1566() {
        return toastManager;
    }

    public class_634 method_1562() {
        return networkHandler;
    }

    public void execute(Runnable task) {
        if (Thread.currentThread() == thread) {
            task.run();
        } else {
            tasks.add(task);
        }
    }

    public void method_1507(class_437 screen) {
        if (field_1755 != null) {
            field_1755.method_25432();
        }
        field_1755 = screen;
        if (screen != null) {
            // The screen gets the raw window size and later raw window pixel positions for the
            // mouse. The game first divides both by the GUI scale, so here the scale is
            // effectively one.
            screen.method_25423(this, class_1041.WIDTH, class_1041.HEIGHT);
        }
        class_304.unpressAll();
    }

    /**
     * Host: joins the server as this client's player, then runs until the window is closed.
     */
    public void run(String host, int port) throws IOException {
        Connection connection = new Connection(new Socket(host, port));
        connection.send(Connection.JOIN, name, new byte[0]);
        field_1687 = new class_638();
        field_1724 = new class_746(field_1687, new GameProfile(Connection.offlineUuid(name), name));
        networkHandler = new class_634(connection);
        Thread reader = new Thread(() -> read(connection), "Client connection");
        reader.setDaemon(true);
        reader.start();
        LOGGER.info("Joined {}:{} as {}", host, port, name);

        long nextTick = System.currentTimeMillis();
        while (!GLFW.glfwWindowShouldClose(window.method_4490())) {
            GLFW.glfwWaitEventsTimeout(0.02);
            for (Runnable task; (task = tasks.poll()) != null; ) {
                try {
                    task.run();
                } catch (RuntimeException e) {
                    LOGGER.error("Error executing task", e);
                }
            }
            // At most one tick runs per pass of the loop. After a stall, for example 200 ms
            // behind, the four missed ticks run over four passes. The game runs up to ten missed
            // ticks within one frame.
            if (System.currentTimeMillis() >= nextTick) {
                nextTick += 50;
                ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
            }
            render();
        }
        connection.close();
        GLFW.glfwDestroyWindow(window.method_4490());
        GLFW.glfwTerminate();
    }

    private void read(Connection connection) {
        try {
            while (true) {
                Connection.Frame frame = connection.read();
                if (frame.kind() == Connection.PLAYERS) {
                    execute(() -> networkHandler.setPlayers(new String(frame.data(), StandardCharsets.UTF_8)));
                } else {
                    try {
                        ClientPlayNetworking.receive(this, frame.id(), frame.data());
                    } catch (RuntimeException e) {
                        LOGGER.error("Error handling payload {}", frame.id(), e);
                    }
                }
            }
        } catch (IOException e) {
            LOGGER.info("Disconnected from the server");
        }
    }

    /**
     * Host: draws the current screen into the frame, over a plain sky where the world would be.
     */
    public void render() {
        class_332 context = new class_332(frame, textureManager);
        context.method_25294(0, 0, class_1041.WIDTH, class_1041.HEIGHT, 0xFF78A7FF);
        if (field_1755 != null) {
            field_1755.method_25394(context, (int) mouseX, (int) mouseY, 1.0F);
        }
    }

    public BufferedImage frame() {
        return frame;
    }

    /**
     * Host: the window's input, handed on as the game does.
     */
    public void onKey(int key, int scancode, int action, int mods) {
        if (key == GLFW.GLFW_KEY_F2 && action == GLFW.GLFW_PRESS) {
            screenshot();
        }
        if (field_1755 != null) {
            if (action != GLFW.GLFW_RELEASE) {
                field_1755.method_25404(key, scancode, mods);
            }
            return;
        }
        if (key == GLFW.GLFW_KEY_TAB && action == GLFW.GLFW_PRESS) {
            for (class_640 entry : networkHandler.entries()) {
                class_8685 skin = entry.method_52810();
                LOGGER.info("[Player list] {} {} {}", entry.method_2966().getName(), skin.comp_1626(), skin.comp_1629().method_52856());
            }
        }
        class_304.setKeyPressed(key, action != GLFW.GLFW_RELEASE);
    }

    public void onChar(int codePoint) {
        if (field_1755 != null) {
            // The cast keeps only the low 16 bits, so a code point above U+FFFF arrives as a
            // different character. Modifiers are always 0. The game sends surrogate pairs and the
            // held modifier keys.
            field_1755.method_25400((char) codePoint, 0);
        }
    }

    public void onCursor(double x, double y) {
        mouseX = x;
        mouseY = y;
    }

    public void onMouseButton(int button, int action) {
        if (field_1755 != null && action == GLFW.GLFW_PRESS) {
            field_1755.method_25402(mouseX, mouseY, button);
        }
    }

    public void onScroll(double horizontal, double vertical) {
        if (field_1755 != null) {
            field_1755.method_25401(mouseX, mouseY, horizontal, vertical);
        }
    }

    public void onDrop(List<Path> paths) {
        if (field_1755 != null) {
            field_1755.method_29638(paths);
        }
    }

    private void screenshot() {
        try {
            // The milliseconds in the name keep two screenshots in the same second apart. The game
            // names by seconds only and adds a numeric suffix on a clash.
            Path file = Files.createDirectories(Path.of("screenshots"))
                    .resolve(LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd_HH.mm.ss.SSS")) + ".png");
            ImageIO.write(frame, "png", file.toFile());
            LOGGER.info("Saved screenshot as {}", file.getFileName());
        } catch (IOException e) {
            LOGGER.error("Couldn't save screenshot", e);
        }
    }
}
