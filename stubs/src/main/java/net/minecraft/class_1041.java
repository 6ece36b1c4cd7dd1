package net.minecraft;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.glfw.GLFWErrorCallback;

/**
 * Stand-in for Minecraft's Window: a real GLFW window on X11, with no OpenGL context.
 */
public class class_1041 {
    public static final int WIDTH = 854;
    public static final int HEIGHT = 480;

    private final long handle;

    public class_1041(String title) {
        GLFWErrorCallback.createPrint(System.err).set();
        GLFW.glfwInitHint(GLFW.GLFW_PLATFORM, GLFW.GLFW_PLATFORM_X11);
        if (!GLFW.glfwInit()) {
            throw new IllegalStateException("Unable to initialize GLFW (is DISPLAY set?)");
        }
        GLFW.glfwDefaultWindowHints();
        GLFW.glfwWindowHint(GLFW.GLFW_CLIENT_API, GLFW.GLFW_NO_API);
        // The game's window can be resized, but this one can't, so WIDTH and HEIGHT always give
        // its size.
        GLFW.glfwWindowHint(GLFW.GLFW_RESIZABLE, GLFW.GLFW_FALSE);
        handle = GLFW.glfwCreateWindow(WIDTH, HEIGHT, title, 0, 0);
        if (handle == 0) {
            throw new IllegalStateException("Failed to create the GLFW window");
        }
    }

    public long method_4490() {
        return handle;
    }
}
