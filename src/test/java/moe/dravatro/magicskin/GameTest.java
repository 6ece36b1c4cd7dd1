/*
 * Shared harness for the mod's integration tests. reset empties ./server and ./magicskin and
 * recreates the server's skin cache and the client's wardrobe folder; the subclass then writes its
 * files and calls start. start picks a free port and launches a separate server JVM in ./server,
 * whose output goes to server.log. It waits for that log's "Done!" line, then runs the client
 * inside this JVM on a daemon thread and waits until the client's method_1562() has an entry for
 * the player's offline UUID. Everything this JVM writes to System.err is also kept in LOG, and
 * Peer needs the port that start sets, so it must come after start.
 */
package moe.dravatro.magicskin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.IntBinaryOperator;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.class_310;
import net.minecraft.class_8710;

import org.junit.jupiter.api.AfterAll;

import stubs.game.Connection;
import stubs.loader.Launch;

/**
 * Harness: a dedicated server process in ./server and this JVM's client, both started through the
 * loader stand-in; a bare Peer connection stands for another player.
 */
public abstract class GameTest {
    /**
     * A StringBuffer, because the client thread, Peer readers and the test thread can all write to
     * System.err at once and its appends are synchronized; tests search it for the client's action
     * bar and toast lines.
     */
    static final StringBuffer LOG = new StringBuffer();
    static final Path SERVER = Path.of("server");
    /**
     * Relative to this JVM's directory, i.e. server/magicskin/cache, the server process's own
     * magicskin/cache; the tests expect files named "<uuid>_<model>" holding xor of the skin
     * bytes.
     */
    static final Path CACHE = SERVER.resolve("magicskin/cache");
    /**
     * Resolved against this JVM's working directory, where the client runs, unlike CACHE which
     * lives under the server's directory.
     */
    static final Path WARDROBE = Path.of("magicskin/wardrobe");
    /**
     * Both are set only by start; stop and Peer read them, so calling either before start fails.
     */
    static Process server;
    static int port;

    static {
        // Keeps the original stream so output still reaches the console while being copied into
        // LOG.
        PrintStream err = System.err;
        System.setErr(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                // Routes single bytes through the array overload so both write paths end in LOG.
                write(new byte[] {(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) {
                err.write(b, off, len);
                LOG.append(new String(b, off, len, StandardCharsets.UTF_8));
            }
        }, true));
    }

    /**
     * Empties the game directories; the caller then puts files in place and calls start.
     */
    static void reset() throws IOException {
        // Clears the server directory and the client's magicskin directory. Reverse order puts
        // every child path ahead of its parent, so each directory is already empty when deleted;
        // the boolean from delete() is ignored, so anything that cannot be removed stays.
        for (Path dir : List.of(SERVER, Path.of("magicskin"))) {
            if (Files.exists(dir)) {
                try (Stream<Path> files = Files.walk(dir)) {
                    files.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
                }
            }
        }
        // Recreates server/ along with the cache, which start needs as the child's working
        // directory and as the place for server.log.
        Files.createDirectories(CACHE);
        Files.createDirectories(WARDROBE);
    }

    static void start(String player) throws Exception {
        // Port 0 lets the OS choose a free port; the socket is closed at once so the server can
        // bind the same number.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // Same java executable and classpath as this JVM, running Launch in server mode on that
        // port; stdout and stderr are merged into server/server.log, which serverLog reads.
        server = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
                System.getProperty("java.class.path"), "stubs.loader.Launch", "server", String.valueOf(port))
                .directory(SERVER.toFile()).redirectErrorStream(true).redirectOutput(SERVER.resolve("server.log").toFile()).start();
        await(() -> serverLog().contains("Done!"), "server start");
        // The client runs inside this JVM, so its static state (class_310, SkinCache,
        // PreferenceManager) is directly readable by the tests; daemon so it does not keep the JVM
        // alive after the tests.
        Thread thread = new Thread(() -> {
            try {
                Launch.main(new String[] {"client", player, "127.0.0.1:" + port});
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, "Render thread");
        thread.setDaemon(true);
        thread.start();
        // Each getter is checked for null because the client thread builds them asynchronously,
        // and the entry only appears once the server has admitted the player.
        await(() -> class_310.method_1551() != null && class_310.method_1551().method_1562() != null
                && class_310.method_1551().method_1562().entry(Connection.offlineUuid(player)) != null, "client join");
    }

    @AfterAll
    static void stop() {
        // A static @AfterAll in the base class runs after each subclass's tests, so every test
        // class gets its own server from its own start.
        server.destroy();
    }

    static String serverLog() {
        try {
            return Files.readString(SERVER.resolve("server.log"));
        } catch (IOException e) {
            // A missing log (server not yet writing) reads as empty, so await predicates just keep
            // polling instead of throwing.
            return "";
        }
    }

    static void await(BooleanSupplier condition, String what) throws InterruptedException {
        // Polls every 50 ms for up to 10 s; the deadline is checked only after a false result, so
        // a condition that turns true at 10.03 s still fails with "timed out waiting for" plus
        // what.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "timed out waiting for " + what);
            Thread.sleep(50);
        }
    }

    /**
     * Runs a task on the client thread, as the game's own tasks run, and returns its result.
     */
    static <T> T onClient(Callable<T> task) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        // execute queues the task on the client's thread; the future carries either the result or
        // the thrown error, so get rethrows it wrapped in an ExecutionException, or a
        // TimeoutException after 10 s.
        class_310.method_1551().execute(() -> {
            try {
                result.complete(task.call());
            } catch (Throwable e) {
                result.completeExceptionally(e);
            }
        });
        return result.get(10, TimeUnit.SECONDS);
    }

    static byte[] png(int width, int height, IntBinaryOperator argb) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                // argb receives (x, y) and returns the packed ARGB pixel; the image is then
                // encoded as PNG bytes in memory.
                image.setRGB(x, y, argb.applyAsInt(x, y));
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    /**
     * A 64x64 skin with an opaque arm column at x = 47 when wide, so that detection tells the
     * models apart, and a face of the given colour under a transparent hat layer.
     */
    static byte[] skin(boolean wide, int face) {
        // Traced: (40, 5) lies in the top-right band and is 0 (transparent); (10, 10) is the face
        // colour; (47, 60) is 0 when slim and 0xFF3050C0 when wide; every other pixel is that
        // opaque blue.
        return png(64, 64, (x, y) -> y < 16 && x >= 32 ? 0 : x >= 8 && x < 16 && y >= 8 && y < 16 ? face
                : x == 47 && y >= 52 && !wide ? 0 : 0xFF3050C0);
    }

    static byte[] xor(byte[] data) {
        byte[] result = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            // XOR with 0xAA is its own inverse, so xor(xor(b)) equals b; tests compare cache files
            // against xor(skin), the form the server writes.
            result[i] = (byte) (data[i] ^ 0xAA);
        }
        return result;
    }

    /**
     * Another player: a bare connection that sends payloads and keeps those it receives.
     */
    static final class Peer {
        final UUID id;
        /**
         * Copy-on-write because the reader thread appends while test threads stream over it in
         * sentToAlice.
         */
        final List<Object> received = new CopyOnWriteArrayList<>();
        private final Connection connection;

        Peer(String name) throws IOException {
            // Same offline UUID derivation the server uses, so id matches the UUID in payloads
            // about this player.
            id = Connection.offlineUuid(name);
            connection = new Connection(new Socket("127.0.0.1", port));
            // A JOIN frame carrying the name and no data announces the peer as a player before any
            // payloads are sent.
            connection.send(Connection.JOIN, name, new byte[0]);
            Thread reader = new Thread(() -> {
                try {
                    while (true) {
                        Connection.Frame frame = connection.read();
                        // Only PAYLOAD frames are decoded and kept, using the server-to-client
                        // registry; the loop ends quietly on the IOException thrown once the
                        // socket closes.
                        if (frame.kind() == Connection.PAYLOAD) {
                            received.add(PayloadTypeRegistry.playS2C().decode(frame.id(), frame.data()));
                        }
                    }
                } catch (IOException ignored) {
                }
            });
            reader.setDaemon(true);
            reader.start();
        }

        void send(class_8710 payload) {
            // Sent under the payload's id string, encoded with the client-to-server registry, as a
            // real client's would be.
            connection.sendPayload(payload.method_56479().id().toString(), PayloadTypeRegistry.playC2S().encode(payload));
        }
    }
}
