/*
 * Runs against a server whose cache holds Alice's slim skin before it starts, with Bob as this
 * JVM's client and Alice as a bare Peer. Tests check server log lines, the XORed "<uuid>_<model>"
 * files in the server cache, update_skin payloads arriving at Alice, and entries in Bob's
 * UtilsClientSide.SkinCache. All tests share one server and client, and most create their own peer
 * or random UUID so their files and cache entries do not collide. The order of the tests is not
 * fixed.
 */
package moe.dravatro.magicskin;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.UUID;
import java.util.stream.Stream;

import moe.dravatro.magicskin.Utils.UtilsClientSide;
import moe.dravatro.magicskin.client.ClientKeyBinding;
import moe.dravatro.magicskin.manager.SkinManager;
import moe.dravatro.magicskin.network.SkinNetworkManager;
import moe.dravatro.magicskin.network.payload.skin_response_payload;
import moe.dravatro.magicskin.network.payload.skin_upload_chunk_payload;
import moe.dravatro.magicskin.network.payload.skin_upload_complete_payload;
import moe.dravatro.magicskin.network.payload.skin_upload_payload;
import moe.dravatro.magicskin.network.payload.skin_upload_start_payload;
import moe.dravatro.magicskin.network.payload.update_skin_payload;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_640;
import net.minecraft.class_8685;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;
import org.spongepowered.asm.mixin.transformer.meta.MixinMerged;

import stubs.game.Connection;

/**
 * Jobs 1, 2 and 14 to 19: a server with Alice's skin stored, this JVM's client Bob, and Alice.
 */
class NetworkTest extends GameTest {
    /**
     * Wide false makes this a slim skin (transparent column at x 47), with a green face.
     */
    static final byte[] STORED = skin(false, 0xFF00FF00);
    static Peer alice;

    @BeforeAll
    static void setUp() throws Exception {
        reset();
        // Written before start so the server loads it at startup; the name "<uuid>_slim" and XORed
        // bytes are the stored form the server itself writes.
        Files.write(CACHE.resolve(Connection.offlineUuid("Alice") + "_slim"), xor(STORED));
        start("Bob");
        alice = new Peer("Alice");
    }

    /**
     * True once Alice holds an update_skin_payload for that UUID whose data matches the bytes
     * exactly.
     */
    static boolean sentToAlice(UUID id, byte[] skin) {
        return alice.received.stream().anyMatch(payload -> payload instanceof update_skin_payload update
                && update.playerUUID().equals(id) && Arrays.equals(update.skinData(), skin));
    }

    @Test
    void serverStartLoadsTheStoredSkins() {
        // One skin because reset cleared the cache and only Alice's file existed when the server
        // started; files written later by other tests are not counted.
        assertTrue(serverLog().contains("Loaded 1 player skins into memory"), serverLog());
    }

    @Test
    void clientStartRegistersPayloadsKeyBindingAndMixin() {
        // Expects a second registration to throw, taking that as proof the mod already registered
        // each of these payload types at startup.
        assertThrows(IllegalArgumentException.class, () -> PayloadTypeRegistry.playS2C().register(update_skin_payload.ID, update_skin_payload.CODEC));
        assertThrows(IllegalArgumentException.class, () -> PayloadTypeRegistry.playS2C().register(skin_response_payload.ID, skin_response_payload.CODEC));
        assertThrows(IllegalArgumentException.class, () -> PayloadTypeRegistry.playC2S().register(skin_upload_payload.ID, skin_upload_payload.CODEC));
        assertTrue(class_304.all().contains(ClientKeyBinding.skinKeyBinding));
        assertEquals(GLFW.GLFW_KEY_K, ClientKeyBinding.skinKeyBinding.code());
        // A MixinMerged annotation on any declared method of class_640 shows a mixin was merged
        // into that class.
        assertTrue(Arrays.stream(class_640.class.getDeclaredMethods()).anyMatch(method -> method.isAnnotationPresent(MixinMerged.class)));
    }

    @Test
    void entryOfAPlayerWithAStoredSkinShowsIt() throws Exception {
        // The stored skin reaches the client asynchronously after Alice joins, so the cache entry
        // is awaited before reading her list entry.
        await(() -> UtilsClientSide.SkinCache.containsKey(alice.id), "Alice's stored skin");
        String shown = onClient(() -> {
            // Read on the client thread; joins comp_1626 with the method_52856 value of comp_1629.
            class_8685 skin = class_310.method_1551().method_1562().entry(alice.id).method_52810();
            return skin.comp_1626() + " " + skin.comp_1629().method_52856();
        });
        // For example "minecraft:dynamic/magicskin_<Alice's uuid>_3 slim"; any number of digits is
        // accepted after the UUID.
        assertTrue(shown.matches("minecraft:dynamic/magicskin_" + alice.id + "_\\d+ slim"), shown);
    }

    @Test
    void uploadIsStoredProtectedAndSentToEveryPlayer() throws Exception {
        Peer carol = new Peer("Carol");
        byte[] skin = skin(true, 0xFFFF0000);
        // A wide skin sent with model "default" in one payload.
        carol.send(new skin_upload_payload(carol.id, skin, "default"));
        // Waits for both other players: Alice the peer and Bob the client.
        await(() -> sentToAlice(carol.id, skin) && UtilsClientSide.SkinCache.containsKey(carol.id), "update_skin to both players");
        assertArrayEquals(xor(skin), Files.readAllBytes(CACHE.resolve(carol.id + "_default")));
        // The default model maps to STEVE in Bob's cache.
        assertEquals(UtilsClientSide.ModelType.STEVE, UtilsClientSide.SkinCache.get(carol.id).type());
    }

    @Test
    void newModelReplacesThePlayersEarlierStoredSkin() throws Exception {
        Peer jill = new Peer("Jill");
        byte[] skin = skin(true, 0xFFFFFF00);
        // Same player, slim then default; the test expects the default file to replace the slim
        // one on disk.
        jill.send(new skin_upload_payload(jill.id, STORED, "slim"));
        jill.send(new skin_upload_payload(jill.id, skin, "default"));
        await(() -> sentToAlice(jill.id, skin), "the second skin");
        assertFalse(Files.exists(CACHE.resolve(jill.id + "_slim")));
        // A fresh map, as after a restart: this JVM's own SkinNetworkManager reads the server's files.
        try (Stream<Path> files = Files.list(CACHE)) {
            for (Path file : files.filter(path -> path.getFileName().toString().startsWith(jill.id.toString())).toList()) {
                Files.copy(file, Path.of("magicskin/cache").resolve(file.getFileName()));
            }
        }
        // The served bytes equal the original skin, not its XOR, so getSkin undoes the XOR when
        // reading the copied file.
        SkinNetworkManager.skinData served = SkinNetworkManager.getSkin(jill.id);
        assertEquals("default", served.modelType());
        assertArrayEquals(skin, served.skin());
    }

    @Test
    void chunkedUploadIsAssembledAndShared() throws Exception {
        Peer dave = new Peer("Dave");
        // 128x128 opaque pixels of varying colour compress poorly, making the PNG longer than
        // 30000 bytes so that it needs exactly two chunks here.
        byte[] skin = png(128, 128, (x, y) -> 0xFF000000 | (x * 7919 + y * 104729) * 2654435);
        assertTrue(skin.length > 30000);
        // Announces model slim, 2 chunks and the total length; chunk 0 holds bytes 0 to 29999 and
        // chunk 1 the rest, then the complete payload triggers assembly.
        dave.send(new skin_upload_start_payload(dave.id, "slim", 2, skin.length));
        dave.send(new skin_upload_chunk_payload(dave.id, 0, Arrays.copyOfRange(skin, 0, 30000)));
        dave.send(new skin_upload_chunk_payload(dave.id, 1, Arrays.copyOfRange(skin, 30000, skin.length)));
        dave.send(new skin_upload_complete_payload(dave.id));
        await(() -> sentToAlice(dave.id, skin), "the assembled skin");
        assertArrayEquals(xor(skin), Files.readAllBytes(CACHE.resolve(dave.id + "_slim")));
    }

    @Test
    void incompleteOrUnknownUploadsAreOnlyLogged() throws Exception {
        Peer erin = new Peer("Erin");
        // Announces 2 chunks totalling 10 bytes but sends only chunk 1, so the first completion is
        // logged as "missing chunks: 1/2".
        erin.send(new skin_upload_start_payload(erin.id, "slim", 2, 10));
        erin.send(new skin_upload_chunk_payload(erin.id, 1, new byte[5]));
        erin.send(new skin_upload_complete_payload(erin.id));
        // The test expects the failed completion to drop the upload, so this second completion and
        // the late chunk 0 are logged as unknown.
        erin.send(new skin_upload_complete_payload(erin.id));
        erin.send(new skin_upload_chunk_payload(erin.id, 0, new byte[5]));
        await(() -> serverLog().contains("missing chunks: 1/2") && serverLog().contains("Received completion for unknown upload: " + erin.id)
                && serverLog().contains("Received chunk for unknown upload: " + erin.id), "the upload errors");
        // Nothing from the failed upload reaches disk.
        assertFalse(Files.exists(CACHE.resolve(erin.id + "_slim")));
    }

    @Test
    void modelTypeThatLeavesTheCacheFolderIsRejected() throws Exception {
        Peer frank = new Peer("Frank");
        // Appended to "<uuid>_", this gives cache/<uuid>_/../../evil, which normalises to
        // server/magicskin/evil, the path checked below.
        frank.send(new skin_upload_payload(frank.id, STORED, "/../../evil"));
        await(() -> serverLog().contains("Rejected skin file name for player " + frank.id), "the rejection");
        assertFalse(Files.exists(SERVER.resolve("magicskin/evil")));
    }

    @Test
    void skinStoredOnDiskIsServedAndAMissingOneLogged() throws Exception {
        // Grace's file is written after the server started, so it is not in the skins loaded at
        // startup, and nobody has no file at all.
        UUID grace = UUID.randomUUID();
        UUID nobody = UUID.randomUUID();
        Files.write(CACHE.resolve(grace + "_slim"), xor(skin(true, 0xFF0000FF)));
        // The test expects each request to make the server look the UUID up: grace's skin is read
        // from disk and reaches SkinCache, and nobody's absence is logged.
        SkinManager.update(grace);
        SkinManager.update(nobody);
        await(() -> UtilsClientSide.SkinCache.containsKey(grace), "the skin from disk");
        // The skin is wide, yet the type is ALEX because the file is named _slim: the stored model
        // name decides, not the pixels.
        assertEquals(UtilsClientSide.ModelType.ALEX, UtilsClientSide.SkinCache.get(grace).type());
        await(() -> serverLog().contains("No skin data found for player " + nobody), "the missing skin");
    }

    @Test
    void updateSkinIsRelayedToTheOtherPlayersOnly() throws Exception {
        UUID bob = Connection.offlineUuid("Bob");
        byte[] skin = skin(true, 0xFF00FFFF);
        // Bob, this JVM's client, sends an update about himself through the client networking.
        ClientPlayNetworking.send(new update_skin_payload(bob, skin, "default"));
        await(() -> sentToAlice(bob, skin), "the relay");
        // Allows 300 ms for any copy back to Bob to arrive before checking that the relay skipped
        // the sender.
        Thread.sleep(300);
        assertFalse(UtilsClientSide.SkinCache.containsKey(bob));
    }

    @Test
    void receivedHdSkinIsPaddedToASquareAndItsModelDetected() throws Exception {
        Peer ivy = new Peer("Ivy");
        // A 128x64 image with model "auto" leaves both the squaring and the model choice to the
        // receiving client.
        ivy.send(new skin_upload_payload(ivy.id, png(128, 64, (x, y) -> 0xFF808080), "auto"));
        await(() -> UtilsClientSide.SkinCache.containsKey(ivy.id), "the HD skin");
        String size = onClient(() -> {
            // Reads the size of the image registered under the cached skin id, on the client
            // thread.
            var image = class_310.method_1551().method_1531().get(UtilsClientSide.SkinCache.get(ivy.id).skin()).method_4525();
            return image.method_4307() + "x" + image.method_4323();
        });
        assertEquals("128x128", size);
        assertEquals(UtilsClientSide.ModelType.ALEX, UtilsClientSide.SkinCache.get(ivy.id).type());
    }
}
