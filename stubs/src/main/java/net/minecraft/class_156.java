package net.minecraft;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for Minecraft's Util: its worker executor.
 */
public final class class_156 {
    private static final AtomicInteger WORKERS = new AtomicInteger();
    /**
     * Two threads here; the game sizes this pool by processor count.
     */
    private static final ExecutorService MAIN_WORKER = Executors.newFixedThreadPool(2, task -> {
        Thread thread = new Thread(task, "Worker-Main-" + WORKERS.incrementAndGet());
        thread.setDaemon(true);
        return thread;
    });

    public static ExecutorService method_18349() {
        return MAIN_WORKER;
    }
}
