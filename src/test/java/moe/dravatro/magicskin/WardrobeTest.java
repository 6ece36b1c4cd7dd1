/*
 * Drives the wardrobe screen UploadScreen in a fixed order of twelve tests that share one client,
 * server, preference file and set of wardrobe files. Input goes through the client's onCursor,
 * onMouseButton, onKey, onChar, onScroll and onDrop, as the window would deliver it, and private
 * screen fields are read by reflection. K and the J shortcut are pressed on the real X display via
 * xdotool, so the in-game key polling sees them. Later tests rely on earlier ones: test 8 applies
 * Alice.png with the slim model left by test 6, tests 9 and 12 sleep past the previous apply's
 * cooldown, and test 12 deletes the file test 9 stored.
 */
package moe.dravatro.magicskin;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

import moe.dravatro.magicskin.Utils.UtilsClientSide;
import moe.dravatro.magicskin.manager.PreferenceManager;
import moe.dravatro.magicskin.manager.gui.UploadScreen;

import net.minecraft.class_310;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.lwjgl.glfw.GLFW;

import stubs.game.Connection;

/**
 * Jobs 3 to 13, driven through the client's window input as the game hands it on; K and the
 * shortcut are pressed on the real window with xdotool.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class WardrobeTest extends GameTest {
    static final byte[] ALICE = skin(false, 0xFF00FF00);
    static final byte[] STEVE = skin(true, 0xFFFF0000);
    /**
     * Large enough that applying it goes through the chunked upload path that test 9 checks for.
     */
    static final byte[] BIG = png(128, 128, (x, y) -> 0xFF000000 | (x * 7919 + y * 104729) * 2654435);
    static final UUID BOB = Connection.offlineUuid("Bob");

    @BeforeAll
    static void setUp() throws Exception {
        reset();
        Files.write(WARDROBE.resolve("Alice.png"), ALICE);
        Files.write(WARDROBE.resolve("Steve.png"), STEVE);
        Files.write(WARDROBE.resolve("big.png"), BIG);
        // Same bytes as STEVE under a name with a space; test 10 deletes it.
        Files.write(WARDROBE.resolve("spare copy.png"), STEVE);
        // Neither an image nor a .png skin, so both are expected to be left out of the list.
        Files.writeString(WARDROBE.resolve("broken.png"), "not an image");
        Files.writeString(WARDROBE.resolve("notes.txt"), "not a skin");
        start("Bob");
    }

    static UploadScreen open() throws Exception {
        return onClient(() -> {
            // Opened on the client thread through method_1507; the screen is returned so tests can
            // read its fields afterwards.
            UploadScreen screen = new UploadScreen();
            class_310.method_1551().method_1507(screen);
            return screen;
        });
    }

    static void click(int x, int y) throws Exception {
        onClient(() -> {
            class_310.method_1551().onCursor(x, y);
            class_310.method_1551().render();
            // Renders one frame at the new cursor position before pressing button 0; no release is
            // sent.
            class_310.method_1551().onMouseButton(0, GLFW.GLFW_PRESS);
            return null;
        });
    }

    static void key(int key) throws Exception {
        onClient(() -> {
            class_310.method_1551().onKey(key, 0, GLFW.GLFW_PRESS, 0);
            return null;
        });
    }

    static void hold(String key) throws Exception {
        // Runs the external xdotool program, which must be installed with a display available,
        // holding the key down for 300 ms before releasing it.
        new ProcessBuilder("xdotool", "keydown", key).start().waitFor();
        Thread.sleep(300);
        new ProcessBuilder("xdotool", "keyup", key).start().waitFor();
    }

    static Object field(Object object, String name) throws ReflectiveOperationException {
        // getDeclaredField looks only at the object's own class, not its superclasses, so the
        // field must be declared there.
        Field field = object.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(object);
    }

    static List<Object> names(UploadScreen screen) throws ReflectiveOperationException {
        List<Object> names = new java.util.ArrayList<>();
        // filteredSkinFiles is the list after the search filter, in display order, so indexes
        // match the rows on screen.
        for (Object entry : (List<?>) field(screen, "filteredSkinFiles")) {
            names.add(field(entry, "fileName"));
        }
        return names;
    }

    /**
     * The middle of a file's row: rows start at y 60, 35 apart.
     */
    static int row(UploadScreen screen, String name) throws ReflectiveOperationException {
        // Index 0 gives y 76 and index 2 gives y 146; a name not in the list gives -1 and y 41,
        // above the rows. The list must be unscrolled for these positions to hold.
        return 60 + 35 * names(screen).indexOf(name) + 16;
    }

    /**
     * Opens the wardrobe, selects the file and clicks Apply.
     */
    static void apply(String name) throws Exception {
        UploadScreen screen = open();
        click(100, row(screen, name));
        // The Apply button's position on this screen.
        click(570, 440);
    }

    static JsonObject preferences() throws Exception {
        // Keys in this file are lower-case file names ("alice.png"), while PreferenceManager is
        // called with the name as shown ("Alice.png").
        return JsonParser.parseString(Files.readString(Path.of("magicskin/preferences/preferences.json"))).getAsJsonObject();
    }

    @Test
    @Order(1)
    void kInGameOpensTheWardrobe() throws Exception {
        hold("k");
        // K held on the real window opens the wardrobe in field_1755, and Escape empties it again.
        await(() -> class_310.method_1551().field_1755 instanceof UploadScreen, "the wardrobe");
        key(GLFW.GLFW_KEY_ESCAPE);
        assertNull(class_310.method_1551().field_1755);
    }

    @Test
    @Order(2)
    void listShowsEveryReadablePngWithItsFace() throws Exception {
        UploadScreen screen = open();
        // Compared as sets since list order is not checked; broken.png and notes.txt are absent.
        assertEquals(Set.of("Alice.png", "Steve.png", "big.png", "spare copy.png"), Set.copyOf(names(screen)));
        int alice = row(screen, "Alice.png");
        int spare = row(screen, "spare copy.png");
        // Column 31 of a row shows its face: Alice's green and the spare copy's red (it holds
        // STEVE's bytes).
        assertEquals(List.of(0xFF00FF00, 0xFFFF0000), onClient(() -> {
            class_310.method_1551().render();
            return List.of(class_310.method_1551().frame().getRGB(31, alice), class_310.method_1551().frame().getRGB(31, spare));
        }));
        // No file of the wardrobe is left open.
        try (Stream<Path> open = Files.list(Path.of("/proc/self/fd"))) {
            assertEquals(List.of(), open.map(fd -> {
                try {
                    return Files.readSymbolicLink(fd).toString();
                } catch (IOException e) {
                    return "";
                }
            }).filter(target -> target.contains("magicskin/wardrobe")).toList());
        }
    }

    @Test
    @Order(3)
    void searchFiltersIgnoringCaseAndEscapeOnlyDropsFocus() throws Exception {
        UploadScreen screen = open();
        // y 45 lies above the first row at 60, on the search field, which this click focuses.
        click(100, 45);
        onClient(() -> {
            "aLI".chars().forEach(c -> class_310.method_1551().onChar(c));
            return null;
        });
        assertEquals(List.of("Alice.png"), names(screen));
        for (int i = 0; i < 3; i++) {
            key(GLFW.GLFW_KEY_BACKSPACE);
        }
        // Three backspaces clear the three typed characters, restoring all 4 entries.
        assertEquals(4, names(screen).size());
        key(GLFW.GLFW_KEY_ESCAPE);
        // Escape with the search focused only unfocuses it; the screen stays open.
        assertSame(screen, class_310.method_1551().field_1755);
        assertEquals(false, field(screen, "searchFocused"));
    }

    @Test
    @Order(4)
    void wheelMovesTheListOneRowWithinItsBounds() throws Exception {
        UploadScreen screen = open();
        // The same screen is scrolled five steps down, then five up: with 4 entries the offset
        // stops at 3, then returns to 0 without going negative.
        for (int delta : new int[] {-1, 1}) {
            onClient(() -> {
                class_310.method_1551().onCursor(100, 100);
                for (int i = 0; i < 5; i++) {
                    class_310.method_1551().onScroll(0, delta);
                }
                return null;
            });
            assertEquals(delta < 0 ? 3 : 0, field(screen, "scrollOffset"));
        }
    }

    @Test
    @Order(5)
    void selectingARowPreviewsItAndSavesItsDetectedModel() throws Exception {
        UploadScreen screen = open();
        click(100, row(screen, "Alice.png"));
        int head = onClient(() -> {
            class_310.method_1551().render();
            // Pixel (571, 195) lies in the preview of the selected skin, where Alice's green face
            // is expected.
            return class_310.method_1551().frame().getRGB(571, 195);
        });
        assertEquals(0xFF00FF00, head);
        // ALICE was built slim, so selecting it saves the detected model "slim" without any button
        // press.
        assertEquals("slim", preferences().getAsJsonObject("alice.png").get("model").getAsString());
        click(100, row(screen, "Steve.png"));
        click(100, row(screen, "Steve.png"));
        assertEquals("default", preferences().getAsJsonObject("steve.png").get("model").getAsString());
    }

    @Test
    @Order(6)
    void modelButtonsSaveDefaultAndSlim() throws Exception {
        UploadScreen screen = open();
        click(100, row(screen, "Alice.png"));
        // Buttons in the column at x 806: y 66 saves default, y 43 saves slim, and y 89 (test 7)
        // waits for a key.
        click(806, 66);
        assertEquals("default", PreferenceManager.getModelPreference("Alice.png"));
        click(806, 43);
        assertEquals("slim", PreferenceManager.getModelPreference("Alice.png"));
    }

    @Test
    @Order(7)
    void setKeySavesTheNextKeyAndEscapeClearsIt() throws Exception {
        UploadScreen screen = open();
        click(100, row(screen, "Alice.png"));
        click(806, 89);
        // The next key pressed after the set-key button is saved as the file's "key", here
        // GLFW_KEY_X.
        key(GLFW.GLFW_KEY_X);
        assertEquals(GLFW.GLFW_KEY_X, preferences().getAsJsonObject("alice.png").get("key").getAsInt());
        click(806, 89);
        // Escape while waiting for a key removes the binding instead of closing the screen.
        key(GLFW.GLFW_KEY_ESCAPE);
        assertFalse(preferences().getAsJsonObject("alice.png").has("key"));
        assertSame(screen, class_310.method_1551().field_1755);
    }

    @Test
    @Order(8)
    void applyUploadsClosesAndRefusesASecondApplyWithinTheCooldown() throws Exception {
        apply("Alice.png");
        assertNull(class_310.method_1551().field_1755);
        // Stored under _slim because test 6 left Alice.png's model as slim.
        Path stored = CACHE.resolve(BOB + "_slim");
        await(() -> Files.exists(stored) && UtilsClientSide.SkinCache.containsKey(BOB), "the stored and shared skin");
        assertArrayEquals(xor(ALICE), Files.readAllBytes(stored));
        // The client's action bar text is printed to System.err, which LOG captures.
        assertTrue(LOG.toString().contains("[Action bar] §aYour skin has been changed!"));
        // Bob's own player now reports the same comp_1626 id as his SkinCache entry.
        assertEquals(UtilsClientSide.SkinCache.get(BOB).skin(), onClient(() -> class_310.method_1551().field_1724.method_52814().comp_1626()));

        apply("Alice.png");
        // An immediate second apply is refused with the cooldown message.
        assertTrue(LOG.toString().contains("[Action bar] §cPlease wait a moment before trying again."));
    }

    @Test
    @Order(9)
    void applyOfALargeSkinSendsItInChunks() throws Exception {
        // Waits 2.6 s so the cooldown started by test 8's apply has passed.
        Thread.sleep(2600);
        apply("big.png");
        Path stored = CACHE.resolve(BOB + "_default");
        // Waiting for the full length as well as existence avoids reading a file still being
        // written; XOR keeps the length equal to BIG's.
        await(() -> Files.exists(stored) && stored.toFile().length() == BIG.length, "the assembled skin");
        assertArrayEquals(xor(BIG), Files.readAllBytes(stored));
        // The missing "Uploaded skin directly" line for BIG's size shows it went through the
        // chunked path.
        assertFalse(LOG.toString().contains("Uploaded skin directly (size: " + BIG.length));
    }

    @Test
    @Order(10)
    void deleteBarRemovesFileTextureAndPreferenceThenSelectsTheFirstRow() throws Exception {
        UploadScreen screen = open();
        click(100, row(screen, "spare copy.png"));
        click(100, row(screen, "spare copy.png"));
        assertTrue(preferences().has("spare copy.png"));
        // x 271 on the selected row hits its delete bar.
        click(271, row(screen, "spare copy.png"));
        assertFalse(Files.exists(WARDROBE.resolve("spare copy.png")));
        assertFalse(preferences().has("spare copy.png"));
        assertFalse(((Map<?, ?>) field(screen, "textureCache")).containsKey("spare copy.png"));
        // After deletion the selection moves to whatever name is now first in the filtered list.
        assertEquals(names(screen).get(0), field(field(screen, "selectedSkin"), "fileName"));
    }

    @Test
    @Order(11)
    void droppedPngsAreCopiedUnderAFreeNameAndOthersRefused() throws Exception {
        Path drop = Files.createTempDirectory("drop");
        Path skin = Files.write(drop.resolve("Alice.png"), STEVE);
        Path text = Files.writeString(drop.resolve("notes.txt"), "x");
        // 8193 pixels wide and, below, 1200x1200 ARGB (5,760,000 raw bytes, above the 5,242,880
        // bytes of 5 MiB) with varying values; the test expects both to be refused along with
        // notes.txt.
        Path wide = Files.write(drop.resolve("wide.png"), png(8193, 1, (x, y) -> 0xFF000000));
        Path heavy = Files.write(drop.resolve("heavy.png"), png(1200, 1200, (x, y) -> (x * 7919 + y * 104729) * 2654435));
        assertTrue(Files.size(heavy) > 5 * 1024 * 1024);
        UploadScreen screen = open();
        onClient(() -> {
            class_310.method_1551().onDrop(List.of(skin, text, wide, heavy));
            return null;
        });
        // Alice.png already exists in the wardrobe, so the dropped file is expected under the next
        // free name, Alice_1.png.
        assertArrayEquals(STEVE, Files.readAllBytes(WARDROBE.resolve("Alice_1.png")));
        assertTrue(LOG.toString().contains("[Toast] Notify: Saved 1 file, fail 3 file"));
        assertEquals("Alice_1.png", field(field(screen, "selectedSkin"), "fileName"));
        // Closes the screen so test 12 starts in game, as it asserts.
        key(GLFW.GLFW_KEY_ESCAPE);
    }

    @Test
    @Order(12)
    void boundKeyInGameUploadsThatWardrobeSkin() throws Exception {
        // Binds J to Steve.png with model default directly through PreferenceManager, without the
        // screen.
        PreferenceManager.setShortcutKey("Steve.png", GLFW.GLFW_KEY_J);
        PreferenceManager.setModelPreference("Steve.png", "default");
        Path stored = CACHE.resolve(BOB + "_default");
        // Removes the file test 9 left, so the wait below sees only the shortcut's upload;
        // Files.delete throws if test 9 did not store it.
        Files.delete(stored);
        // Outwaits the cooldown from test 9's apply before pressing J.
        Thread.sleep(2600);
        assertNull(class_310.method_1551().field_1755);
        hold("j");
        // Steve's bytes are stored XORed, so only the length is compared while waiting and the
        // content afterwards.
        await(() -> Files.exists(stored) && stored.toFile().length() == STEVE.length, "the shortcut's upload");
        assertArrayEquals(xor(STEVE), Files.readAllBytes(stored));
    }
}
