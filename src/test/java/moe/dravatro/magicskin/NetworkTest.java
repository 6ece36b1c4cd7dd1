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
    static final byte[] STORED = skin(false, 0xFF00FF00);
    static Peer alice;

    @BeforeAll
    static void setUp() throws Exception {
        reset();
        Files.write(CACHE.resolve(Connection.offlineUuid("Alice") + "_slim"), xor(STORED));
        start("Bob");
        alice = new Peer("Alice");
    }

    static boolean sentToAlice(UUID id, byte[] skin) {
        return alice.received.stream().anyMatch(payload -> payload instanceof update_skin_payload update
                && update.playerUUid().equals(id) && Arrays.equals(update.skinData(), skin));
    }

    @Test
    void serverStartLoadsTheStoredSkins() {
        assertTrue(serverLog().contains("Loaded 1 player skins into memory"), serverLog());
    }

    @Test
    void clientStartRegistersPayloadsKeyBindingAndMixin() {
        assertThrows(IllegalArgumentException.class, () -> PayloadTypeRegistry.playS2C().register(update_skin_payload.ID, update_skin_payload.CODEC));
        assertThrows(IllegalArgumentException.class, () -> PayloadTypeRegistry.playS2C().register(skin_response_payload.ID, skin_response_payload.CODEC));
        assertThrows(IllegalArgumentException.class, () -> PayloadTypeRegistry.playC2S().register(skin_upload_payload.ID, skin_upload_payload.CODEC));
        assertTrue(class_304.all().contains(ClientKeyBinding.skinKeyBinding));
        assertEquals(GLFW.GLFW_KEY_K, ClientKeyBinding.skinKeyBinding.code());
        assertTrue(Arrays.stream(class_640.class.getDeclaredMethods()).anyMatch(method -> method.isAnnotationPresent(MixinMerged.class)));
    }

    @Test
    void entryOfAPlayerWithAStoredSkinShowsIt() throws Exception {
        await(() -> UtilsClientSide.SkinCache.containsKey(alice.id), "Alice's stored skin");
        String shown = onClient(() -> {
            class_8685 skin = class_310.method_1551().method_1562().entry(alice.id).method_52810();
            return skin.comp_1626() + " " + skin.comp_1629().method_52856();
        });
        assertTrue(shown.matches("minecraft:dynamic/magicskin_" + alice.id + "_\\d+ slim"), shown);
    }

    @Test
    void uploadIsStoredProtectedAndSentToEveryPlayer() throws Exception {
        UUID carol = UUID.randomUUID();
        byte[] skin = skin(true, 0xFFFF0000);
        alice.send(new skin_upload_payload(carol, skin, "default"));
        await(() -> sentToAlice(carol, skin) && UtilsClientSide.SkinCache.containsKey(carol), "update_skin to both players");
        assertArrayEquals(xor(skin), Files.readAllBytes(CACHE.resolve(carol + "_default")));
        assertEquals(UtilsClientSide.ModelType.STEVE, UtilsClientSide.SkinCache.get(carol).type());
    }

    @Test
    void newModelReplacesThePlayersEarlierStoredSkin() throws Exception {
        UUID jill = UUID.randomUUID();
        byte[] skin = skin(true, 0xFFFFFF00);
        alice.send(new skin_upload_payload(jill, STORED, "slim"));
        alice.send(new skin_upload_payload(jill, skin, "default"));
        await(() -> sentToAlice(jill, skin), "the second skin");
        assertFalse(Files.exists(CACHE.resolve(jill + "_slim")));
        // A fresh map, as after a restart: this JVM's own SkinNetworkManager reads the server's files.
        try (Stream<Path> files = Files.list(CACHE)) {
            for (Path file : files.filter(path -> path.getFileName().toString().startsWith(jill.toString())).toList()) {
                Files.copy(file, Path.of("magicskin/cache").resolve(file.getFileName()));
            }
        }
        SkinNetworkManager.skinData served = SkinNetworkManager.getSkin(jill);
        assertEquals("default", served.modelType());
        assertArrayEquals(skin, served.skin());
    }

    @Test
    void chunkedUploadIsAssembledAndShared() throws Exception {
        UUID dave = UUID.randomUUID();
        byte[] skin = png(128, 128, (x, y) -> 0xFF000000 | (x * 7919 + y * 104729) * 2654435);
        assertTrue(skin.length > 30000);
        alice.send(new skin_upload_start_payload(dave, "slim", 2, skin.length));
        alice.send(new skin_upload_chunk_payload(dave, 0, Arrays.copyOfRange(skin, 0, 30000)));
        alice.send(new skin_upload_chunk_payload(dave, 1, Arrays.copyOfRange(skin, 30000, skin.length)));
        alice.send(new skin_upload_complete_payload(dave));
        await(() -> sentToAlice(dave, skin), "the assembled skin");
        assertArrayEquals(xor(skin), Files.readAllBytes(CACHE.resolve(dave + "_slim")));
    }

    @Test
    void incompleteOrUnknownUploadsAreOnlyLogged() throws Exception {
        UUID erin = UUID.randomUUID();
        alice.send(new skin_upload_start_payload(erin, "slim", 2, 10));
        alice.send(new skin_upload_chunk_payload(erin, 1, new byte[5]));
        alice.send(new skin_upload_complete_payload(erin));
        alice.send(new skin_upload_complete_payload(erin));
        alice.send(new skin_upload_chunk_payload(erin, 0, new byte[5]));
        await(() -> serverLog().contains("missing chunks: 1/2") && serverLog().contains("Received completion for unknown upload: " + erin)
                && serverLog().contains("Received chunk for unknown upload: " + erin), "the upload errors");
        assertFalse(Files.exists(CACHE.resolve(erin + "_slim")));
    }

    @Test
    void modelTypeThatLeavesTheCacheFolderIsRejected() throws Exception {
        UUID frank = UUID.randomUUID();
        alice.send(new skin_upload_payload(frank, STORED, "/../../evil"));
        await(() -> serverLog().contains("Rejected skin file name for player " + frank), "the rejection");
        assertFalse(Files.exists(SERVER.resolve("magicskin/evil")));
    }

    @Test
    void skinStoredOnDiskIsServedAndAMissingOneLogged() throws Exception {
        UUID grace = UUID.randomUUID();
        UUID nobody = UUID.randomUUID();
        Files.write(CACHE.resolve(grace + "_slim"), xor(skin(true, 0xFF0000FF)));
        SkinManager.update(grace);
        SkinManager.update(nobody);
        await(() -> UtilsClientSide.SkinCache.containsKey(grace), "the skin from disk");
        assertEquals(UtilsClientSide.ModelType.ALEX, UtilsClientSide.SkinCache.get(grace).type());
        await(() -> serverLog().contains("No skin data found for player " + nobody), "the missing skin");
    }

    @Test
    void updateSkinIsRelayedToTheOtherPlayersOnly() throws Exception {
        UUID hank = UUID.randomUUID();
        byte[] skin = skin(true, 0xFF00FFFF);
        ClientPlayNetworking.send(new update_skin_payload(hank, skin, "default"));
        await(() -> sentToAlice(hank, skin), "the relay");
        Thread.sleep(300);
        assertFalse(UtilsClientSide.SkinCache.containsKey(hank));
    }

    @Test
    void receivedHdSkinIsPaddedToASquareAndItsModelDetected() throws Exception {
        UUID ivy = UUID.randomUUID();
        alice.send(new skin_upload_payload(ivy, png(128, 64, (x, y) -> 0xFF808080), "auto"));
        await(() -> UtilsClientSide.SkinCache.containsKey(ivy), "the HD skin");
        String size = onClient(() -> {
            var image = class_310.method_1551().method_1531().get(UtilsClientSide.SkinCache.get(ivy).skin()).method_4525();
            return image.method_4307() + "x" + image.method_4323();
        });
        assertEquals("128x128", size);
        assertEquals(UtilsClientSide.ModelType.ALEX, UtilsClientSide.SkinCache.get(ivy).type());
    }
}
