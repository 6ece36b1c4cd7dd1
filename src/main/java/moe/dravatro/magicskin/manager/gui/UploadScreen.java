/*
 * Keeps a folder of PNG skin files under "magicskin/wardrobe" in the working directory, lists them
 * with a case-insensitive name filter, and lets the user pick one, preview it, set its arm model
 * and a shortcut key, delete it, or send its bytes to UtilsClientSide.uploadSkinToServer. The
 * constructor creates the folder and builds skinFiles, and filterSkins derives filteredSkinFiles
 * from it. The drawing, click, scroll and key handlers all index into filteredSkinFiles through
 * scrollOffset. Per-file settings go through PreferenceManager, keyed by file name. method_25394
 * records which preview button is under the pointer in buttonFocus, and method_25402 acts on that
 * value, so a click relies on the previous draw. Textures registered for thumbnails are kept in
 * two maps and released in deleteSkin and method_25432.
 */
package moe.dravatro.magicskin.manager.gui;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import moe.dravatro.magicskin.Utils.UtilsClientSide;
import moe.dravatro.magicskin.manager.PreferenceManager;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_490;
import net.minecraft.class_742;

import org.lwjgl.glfw.GLFW;

@Environment(EnvType.CLIENT)
public class UploadScreen extends class_437 {
    /**
     * Every readable PNG in the wardrobe folder, rebuilt from disk by loadSkinFiles; other state
     * is always derived from this list through filterSkins.
     */
    private List<SkinEntry> skinFiles = new ArrayList<>();
    /**
     * The subset of skinFiles whose lowercased name contains the lowercased search text;
     * scrollOffset and every row hit test index into this list, not skinFiles.
     */
    private List<SkinEntry> filteredSkinFiles = new ArrayList<>();
    /**
     * Compared by reference with list entries, so after a reload it must be rebound to the new
     * entry with the same file name (loadSkinFiles does this) or no row will show as selected.
     */
    private SkinEntry selectedSkin = null;
    /**
     * Index in filteredSkinFiles of the first visible row; filterSkins resets it to 0 and
     * method_25401 moves it one row per scroll step.
     */
    private int scrollOffset = 0;
    private Path wardrobeDir;
    /**
     * Written while the preview is drawn: "" when nothing is hovered, otherwise one of "use",
     * "setmodel_slim", "setmodel_default" or "set_shortcut". method_25402 reads it.
     */
    private String buttonFocus = "";
    private String searchText = "";
    /**
     * While true, typed characters go into searchText and Backspace, Escape and Enter are handled
     * as search editing.
     */
    private boolean searchFocused = false;
    /**
     * Shortcut capture mode: the next key press in method_25404 is stored for shortcutFileName (or
     * cleared on Escape), and then both fields are reset.
     */
    private boolean settingShortcut = false;
    private String shortcutFileName = null;
    
    /**
     * File name to registered texture identifier. Entries are added only when loading succeeds, so
     * a failed file is retried on the next request.
     */
    private Map<String, class_2960> textureCache = new HashMap<>();
    /**
     * Texture objects matching the identifiers in textureCache, kept so they can be closed when a
     * skin is deleted or the screen is torn down.
     */
    private Map<String, class_1043> textureObjects = new HashMap<>();
    private class_310 mc = class_310.method_1551();

    /**
     * Preferences are loaded first because loadSkinFiles leads on to drawing code that reads them.
     * The folder must be set up before loadSkinFiles, which returns early with an empty list when
     * wardrobeDir is null.
     */
    public UploadScreen() {
        super(class_2561.method_30163("UploadScreen"));
        PreferenceManager.loadPreferences();
        initializeWardrobe();
        loadSkinFiles();
    }
    
    /**
     * The path is relative to the working directory. On failure wardrobeDir stays null.
     */
    private void initializeWardrobe() {
        try {
            Path configDir = Paths.get("magicskin", "wardrobe");
            if (!Files.exists(configDir)) {
                Files.createDirectories(configDir);
            }
            wardrobeDir = configDir;
        } catch (IOException e) {
            UtilsClientSide.showSystemToast(
                class_2561.method_43470("Error"),
                class_2561.method_43470("Can't create \"Wardrobe\" Folder")
            );
        }
    }
    
    /**
     * The list is cleared before the checks, so a missing folder leaves an empty list rather than
     * stale entries. Files that fail to decode or throw are skipped one by one, so one bad file
     * does not stop the rest from loading. Order follows Files.list, which gives no ordering
     * guarantee.
     */
    private void loadSkinFiles() {
        skinFiles.clear();
        if (wardrobeDir == null || !Files.exists(wardrobeDir)) {
            return;
        }
        
        try (Stream<Path> files = Files.list(wardrobeDir)) {
            files
                .filter(path -> path.toString().toLowerCase().endsWith(".png"))
                .forEach(path -> {
                    try {
                        File file = path.toFile();
                        BufferedImage image = ImageIO.read(file);
                        // Skip files that are not readable images
                        if (image != null) {
                            skinFiles.add(new SkinEntry(file.getName(), path, image.getWidth(), image.getHeight()));
                            // A reload keeps the selection on the same file.
                            if (selectedSkin != null && selectedSkin.fileName.equals(file.getName())) {
                                selectedSkin = skinFiles.get(skinFiles.size() - 1);
                            }
                        }
                    } catch (IOException e) {}
                });
        } catch (IOException e) {}
        
        // Always runs after a reload, so the filter is reapplied and the scroll position goes back
        // to the top.
        filterSkins();
    }
    
    /**
     * An empty search string matches every name because contains("") is true. For example, search
     * "Ab" becomes "ab" and matches "MyAbc.png" but not "steve.png".
     */
    private void filterSkins() {
        filteredSkinFiles.clear();
        String search = searchText.toLowerCase();
        
        for (SkinEntry skin : skinFiles) {
            if (skin.fileName.toLowerCase().contains(search)) {
                filteredSkinFiles.add(skin);
            }
        }
        
        scrollOffset = 0;
    }
    
    /**
     * Reads the file once, builds a texture from the stream, registers it under a derived
     * identifier and caches both objects by file name. On any exception it returns the
     * ("magicskin", "sample") identifier without caching, so the load is tried again on the next
     * call.
     */
    private class_2960 getSkinResourceLocation(SkinEntry skin) {
        if (textureCache.containsKey(skin.fileName)) {
            return textureCache.get(skin.fileName);
        }
        
        try (InputStream stream = Files.newInputStream(skin.path)) {
            class_1011 image = class_1011.method_4309(stream);
            class_1043 texture = new class_1043(image);
            
            // The path strips ".png", lowercases the name and turns each character outside a-z,
            // 0-9, '/', '.', '_' and '-' into '_'. For example, "My Skin!.png" becomes
            // "wardrobe/my_skin_".
            class_2960 identifier = class_2960.method_60655("magicskin", "wardrobe/" + skin.fileName.replace(".png", "").toLowerCase().replaceAll("[^a-z0-9/._-]", "_"));
            
            mc.method_1531().method_4616(identifier, texture);
            
            textureCache.put(skin.fileName, identifier);
            textureObjects.put(skin.fileName, texture);
            
            return identifier;
        } catch (Exception e) {
            e.printStackTrace();
            return class_2960.method_60655("magicskin", "sample");
        }
    }
    
    @Override
    protected void method_25426() {
        super.method_25426();
    }

    /**
     * The list is drawn before the preview, and the preview pass also refreshes buttonFocus. The
     * title text is issued last.
     */
    @Override
    public void method_25394(class_332 guiGraphics, int mouseX, int mouseY, float delta) {
        super.method_25394(guiGraphics, mouseX, mouseY, delta);
        
        guiGraphics.method_25296(0, 0, this.field_22789, this.field_22790, 0x20000000, 0x90000000);

        renderSkinSelection(guiGraphics, mouseX, mouseY, delta);
        
        renderPlayerPreview(guiGraphics, mouseX, mouseY, delta);
        
        String title = "◆ Wardrobe | MagicLab";
        guiGraphics.method_51433(this.field_22793, title, 10, 12, 0xFFFFFF, true);
    }
    
    private void renderSkinSelection(class_332 guiGraphics, int mouseX, int mouseY, float partialTick) {
        // The panel is a third of the width minus 5, capped at 300. For a 900x480 window: 900/3-5
        // = 295, so x runs from 10 to 305. The height is 440, so panelY2 = min(470, 470) = 470,
        // which always works out to height - 10.
        int panelWidth = Math.min(this.field_22789 / 3 - 5, 300);
        int panelHeight = this.field_22790 - 40;
        int panelX1 = 10;
        int panelY1 = 30;
        int panelX2 = Math.min(panelX1 + panelWidth, this.field_22789 - 10);
        int panelY2 = Math.min(panelY1 + panelHeight, this.field_22790 - 10);

        guiGraphics.method_25294(panelX1, panelY1, panelX2, panelY2, 0x70000000);
        
        int searchX1 = panelX1 + 5;
        int searchY1 = panelY1 + 5;
        int searchX2 = panelX2 - 5;
        int searchY2 = searchY1 + 20;
        
        guiGraphics.method_25294(searchX1, searchY1, searchX2, searchY2, searchFocused ? 0x50FFFFFF : 0x30000000);
        
        String displayText = searchText.isEmpty() ? "Search..." : searchText;
        int textColor = searchText.isEmpty() ? 0x30FFFFFF : 0xFFFFFFFF;
        guiGraphics.method_51433(this.field_22793, displayText, searchX1 + 5 + (searchFocused ? 2 : 0), searchY1 + 6, textColor, true);
        
        // Blinking text cursor
        if (searchFocused && (System.currentTimeMillis() % 1000) < 500) {
            // Matches the 2-pixel text shift used while focused, but only once the text has width.
            // An empty search puts the cursor right at the inner margin.
            int cursorX = searchX1 + 5 + this.field_22793.method_1727(searchText) + (this.field_22793.method_1727(searchText) > 1 ? 2 : 0);
            guiGraphics.method_25294(cursorX, searchY1 + 4, cursorX + 1, searchY2 - 4, 0xFFFFFFFF);
        }
        
        int startY = searchY2 + 5;
        int itemHeight = 32;
        int availableHeight = panelY2 - startY;
        // Rows start 60 pixels down and take 32 pixels plus a 3-pixel gap. With panelY2 = 470, 410
        // / 35 gives at most 11 rows.
        int maxItems = Math.min(filteredSkinFiles.size(), availableHeight / (itemHeight + 3));
        
        for (int i = 0; i < Math.min(maxItems, filteredSkinFiles.size() - this.scrollOffset); i++) {
            int skinIndex = i + this.scrollOffset;
            if (skinIndex >= filteredSkinFiles.size()) break;
            
            SkinEntry skin = filteredSkinFiles.get(skinIndex);
            int x1 = searchX1;
            int y1 = startY + i * (itemHeight + 3);
            int x2 = searchX2;
            int y2 = y1 + itemHeight;

            // Stops before a row that would cross the panel's 5-pixel bottom margin.
            if (y2 > panelY2 - 5) break;
            
            boolean isHovered = mouseX >= x1 && mouseX <= x2 && mouseY >= y1 && mouseY <= y2;
            
            // The selected row keeps its own colour when hovered; only unselected rows take the
            // hover colour.
            int bgColor = skin == this.selectedSkin ? 0x50FFFFFF : 0x30000000;
            if (isHovered && skin != this.selectedSkin) {
                bgColor = 0x40FFFFFF;
            }
            guiGraphics.method_25294(x1, y1, x2, y2, bgColor);
            
            try {
                class_2960 skinTexture = getSkinResourceLocation(skin);
            
                // The thumbnail fills the row height minus a 2-pixel inset on each side: 32 - 4 =
                // 28 pixels.
                int thumbSize = itemHeight - 4;
                int thumbX = x1 + 2;
                int thumbY = y1 + 2;
                
                // Face layer, then hat layer on top
                guiGraphics.method_25293(skinTexture, thumbX, thumbY, thumbSize, thumbSize, 8.0f, 8.0f, 8, 8, 64, 64);
                guiGraphics.method_25293(skinTexture, thumbX, thumbY, thumbSize, thumbSize, 40.0f, 8.0f, 8, 8, 64, 64);
            } catch (Exception e) {
                try {
                    // Used when drawing the thumbnail throws: first the sample texture, then a
                    // plain grey square if that also fails.
                    guiGraphics.method_25290(class_2960.method_60655("magicskin", "sample"), x1 + 2, y1 + 2, 0, 0, itemHeight - 4, itemHeight - 4, 64, 64);
                } catch (Exception ignored) {
                    guiGraphics.method_25294(x1 + 2, y1 + 2, x1 + itemHeight - 2, y2 - 2, 0xFF808080);
                }
            }
            
            int deleteButtonSize = 16;
            // A 16-pixel square 5 pixels from the row's right edge, centred vertically: (32 - 16)
            // / 2 = 8 pixels below the row top. method_25402 repeats this geometry for its hit
            // test.
            int deleteButtonX = x2 - deleteButtonSize - 5;
            int deleteButtonY = y1 + (itemHeight - deleteButtonSize) / 2;
            
            if (isHovered) {
                boolean deleteHovered = mouseX >= deleteButtonX && mouseX <= deleteButtonX + deleteButtonSize && 
                                      mouseY >= deleteButtonY && mouseY <= deleteButtonY + deleteButtonSize;
                int deleteButtonColor = deleteHovered ? 0x80FF4444 : 0x60AA2222;
                guiGraphics.method_25294(deleteButtonX, deleteButtonY, deleteButtonX + deleteButtonSize, deleteButtonY + deleteButtonSize, deleteButtonColor);
                
                int crossColor = deleteHovered ? 0xFFFFFFFF : 0xFFCCCCCC;
                guiGraphics.method_25294(deleteButtonX + 3, deleteButtonY + 7, deleteButtonX + 13, deleteButtonY + 9, crossColor);
            }
            
            String fileName = skin.fileName;
            // Leaves room for the thumbnail plus a 10-pixel margin. On hover, a further 26 pixels
            // are taken for the delete button. With x from 15 to 300 this gives 285 - 42 = 243
            // pixels, or 217 on hover.
            int maxTextWidth = x2 - x1 - itemHeight - 10;
            if (isHovered) {
                maxTextWidth -= (deleteButtonSize + 10);
            }
            
            // The width check uses the full name including ".png", but trimming works on the name
            // without it and reserves room for the "..." suffix.
            if (this.field_22793.method_1727(fileName) > maxTextWidth) {
                fileName = this.field_22793.method_27523(fileName.replace(".png", ""), maxTextWidth - this.field_22793.method_1727("...")) + "...";
            }
            
            String sizeText = skin.width + "x" + skin.height;
            if (this.field_22793.method_1727(sizeText) > maxTextWidth) {
                sizeText = this.field_22793.method_27523(sizeText, maxTextWidth);
            }
                
            guiGraphics.method_51433(this.field_22793, fileName.replace(".png", ""), x1 + itemHeight + 5, y1 + 7, 0xFFFFFFFF, true);
            guiGraphics.method_51433(this.field_22793, sizeText, x1 + itemHeight + 5, y1 + 18, 0xFFCCCCCC, true);
        }
    }

    private void renderPlayerPreview(class_332 guiGraphics, int mouseX, int mouseY, float partialTick) {
        // The preview starts just right of the list panel, capped at 320. At width 900 that is
        // min(320, 315) = 315, with the right edge at 890.
        int previewX1 = Math.min(320, this.field_22789 / 3 + 5 + 10);
        int previewY1 = 30;
        int previewX2 = this.field_22789 - 10;
        int previewY2 = this.field_22790 - 10;
            
        previewX1 = Math.max(previewX1, 10);
        previewY1 = Math.max(previewY1, 30);
        previewX2 = Math.min(previewX2, this.field_22789);
        previewY2 = Math.min(previewY2, this.field_22790);
    
        guiGraphics.method_25300(this.field_22793, 
            "◆ Drop your Skin file here ◆", 
            (previewX1 + previewX2) / 2, previewY2 - 5 - this.field_22793.field_2000, 0xFFAAAAAA);

        guiGraphics.method_25294(previewX1, previewY1, previewX2, previewY2, 0x70000000);

        // The push here and the pop after the preview block sit inside the same check, so they
        // always come in pairs.
        if (mc.field_1724 != null) {
            guiGraphics.method_51448().method_22903();
            guiGraphics.method_51448().method_46416(0, -10, 100);

            if (selectedSkin != null && !filteredSkinFiles.isEmpty()) {
                boolean validate = false;
                try {
                    // The whole file is read only to confirm it still exists and is not empty
                    // before a preview is built from it.
                    byte[] skinData = Files.readAllBytes(selectedSkin.path);
                    if (skinData.length > 0) {
                        validate = true;    
                    }
                } catch (IOException e) {}

                if (validate) {
                    class_2960 skinToUse = null;
                    UtilsClientSide.ModelType modelType = UtilsClientSide.ModelType.STEVE;
                    try {
                        skinToUse = getSkinResourceLocation(selectedSkin);
                        
                        // A stored "slim" means ALEX and any other stored value means STEVE. With
                        // nothing stored, the model is detected from the image and saved, so
                        // detection runs once per file.
                        String savedModel = PreferenceManager.getModelPreference(selectedSkin.fileName);
                        if (savedModel != null) {
                            modelType = savedModel.equals("slim") ? UtilsClientSide.ModelType.ALEX : UtilsClientSide.ModelType.STEVE;
                        } else {
                            try (InputStream stream = Files.newInputStream(selectedSkin.path)) {
                                class_1011 image = class_1011.method_4309(stream);
                                class_1043 texture = new class_1043(image);
                                modelType = UtilsClientSide.detectModelType(texture);
                                PreferenceManager.setModelPreference(selectedSkin.fileName, modelType);
                                texture.close();
                            }
                        }
                    } catch (IOException e) {
                        // Fall back to the player's current skin
                        skinToUse = mc.field_1724.method_52814().comp_1626();
                        modelType = mc.field_1724.method_52814().comp_1629().method_52856().equals("slim") ? 
                            UtilsClientSide.ModelType.ALEX : UtilsClientSide.ModelType.STEVE;
                    }

                    if (skinToUse != null) {
                        class_742 fakePlayer = UtilsClientSide.createFakePlayer(skinToUse, mc.field_1724, mc.field_1687, modelType);

                        int entityX = (previewX1 + previewX2) / 2;
                        // selectedSkin is always non-null inside this block, so the vertical
                        // offset is always 6.
                        int entityY = (previewY1 + previewY2) / 2 + (selectedSkin != null ? 6 : 20);
                        // The half-width is a quarter of the preview width, capped at 75. A
                        // 575-pixel preview gives min(75, 143) = 75.
                        int entitySizeX = Math.min(75, (previewX2 - previewX1) / 4);
                        int entitySizeY = this.field_22790;
                        class_490.method_2486(guiGraphics, entityX - entitySizeX, entityY - entitySizeY, entityX + entitySizeX, entityY + entitySizeY, 
                                                 entitySizeX, 0.0f, mouseX, mouseY, fakePlayer);
                    }
                }
            }

            guiGraphics.method_51448().method_22909();

            if (selectedSkin != null) {
                int buttonWidth = 70;
                int buttonHeight = 20;
                // Cleared on each pass so that a button no longer under the pointer does not stay
                // active. The checks below then set it again for whichever button is hovered.
                this.buttonFocus = "";
                int buttonX = (previewX1 + previewX2 - buttonWidth) / 2;
                // The Apply button is 70x20, centred horizontally, with its bottom 18 pixels above
                // the preview's bottom edge.
                int buttonY = previewY2 - buttonHeight - 18;
                
                boolean hovered = mouseX >= buttonX && mouseX <= buttonX + buttonWidth && 
                                mouseY >= buttonY && mouseY <= buttonY + buttonHeight;
                
                if (hovered) {
                    buttonFocus = "use";
                }
                
                int color = hovered ? 0x80FFFFFF : 0x60000000;
                guiGraphics.method_25294(buttonX, buttonY, buttonX + buttonWidth, buttonY + buttonHeight, color);
                guiGraphics.method_25300(this.field_22793, "Apply", 
                                buttonX + buttonWidth / 2, buttonY + (buttonHeight - this.field_22793.field_2000) / 2, 0xFFFFFFFF);

                // Same lazy detection as in the preview above, but any failure leaves currentModel
                // null, so neither model label is marked.
                String currentModel = PreferenceManager.getModelPreference(selectedSkin.fileName);
                if (currentModel == null) {
                    try (InputStream stream = Files.newInputStream(selectedSkin.path)) {
                        class_1011 image = class_1011.method_4309(stream);
                        class_1043 texture = new class_1043(image);
                        currentModel = UtilsClientSide.detectModelType(texture).id;
                        PreferenceManager.setModelPreference(selectedSkin.fileName, currentModel);
                        texture.close();
                    } catch (Exception e) {
                    }
                }
                boolean isAlexSelected = "slim".equals(currentModel);
                boolean isSteveSelected = "default".equals(currentModel);

                // The ALEX, STEVE and shortcut buttons are stacked 3 pixels in from the top-right
                // corner at a 23-pixel pitch: y offsets 3, 26 and 49.
                int buttonX1 = previewX2 - buttonWidth - 3;
                int buttonY1 = previewY1 + 3;
                
                boolean hovered1 = mouseX >= buttonX1 && mouseX <= buttonX1 + buttonWidth && 
                                mouseY >= buttonY1 && mouseY <= buttonY1 + buttonHeight;
                
                if (hovered1) {
                    buttonFocus = "setmodel_slim";
                }
                
                guiGraphics.method_25294(buttonX1, buttonY1, buttonX1 + buttonWidth, buttonY1 + buttonHeight, 
                                hovered1 ? 0x80FFFFFF : 0x60000000);
                
                String alexText = isAlexSelected ? "◆ ALEX" : "ALEX";
                guiGraphics.method_25300(this.field_22793, alexText, 
                    buttonX1 + buttonWidth / 2, buttonY1 + (buttonHeight - this.field_22793.field_2000) / 2, 0xFFFFFFFF);

                int buttonX2 = previewX2 - buttonWidth - 3;
                int buttonY2 = previewY1 + buttonHeight + 3 + 3;
                
                boolean hovered2 = mouseX >= buttonX2 && mouseX <= buttonX2 + buttonWidth && 
                                mouseY >= buttonY2 && mouseY <= buttonY2 + buttonHeight;
                
                if (hovered2) {
                    buttonFocus = "setmodel_default";
                }
                
                guiGraphics.method_25294(buttonX2, buttonY2, buttonX2 + buttonWidth, buttonY2 + buttonHeight, 
                                hovered2 ? 0x80FFFFFF : 0x60000000);

                String steveText = isSteveSelected ? "◆ STEVE" : "STEVE";
                guiGraphics.method_25300(this.field_22793, steveText, 
                    buttonX2 + buttonWidth / 2, buttonY2 + (buttonHeight - this.field_22793.field_2000) / 2, 0xFFFFFFFF);

                int buttonX3 = previewX2 - buttonWidth - 3;
                int buttonY3 = previewY1 + (buttonHeight + 3) * 2 + 3;
                boolean hovered3 = mouseX >= buttonX3 && mouseX <= buttonX3 + buttonWidth && 
                                mouseY >= buttonY3 && mouseY <= buttonY3 + buttonHeight;
                
                if (hovered3) {
                    buttonFocus = "set_shortcut";
                }

                // -1 means no shortcut is stored for this file.
                int currentShortcut = PreferenceManager.getShortcutKey(selectedSkin.fileName);
                boolean hasShortcut = currentShortcut != -1;
                
                guiGraphics.method_25294(buttonX3, buttonY3, buttonX3 + buttonWidth, buttonY3 + buttonHeight, 
                                (settingShortcut && selectedSkin.fileName.equals(shortcutFileName)) ? 0x80FFAA00 : 
                                (hovered3 ? 0x80FFFFFF : 0x60000000));
                
                String shortcutText;
                if (settingShortcut && selectedSkin.fileName.equals(shortcutFileName)) {
                    shortcutText = "Press Key...";
                } else if (hasShortcut) {
                    // glfwGetKeyName returns null for keys without a printable name, and string
                    // concatenation turns that into "null", so the raw key code is shown instead.
                    shortcutText = "Key: " + GLFW.glfwGetKeyName(currentShortcut, 0);
                    if (shortcutText.equals("Key: null")) {
                        shortcutText = "Key: " + currentShortcut;
                    }
                } else {
                    shortcutText = "Set Key";
                }
                
                guiGraphics.method_25300(this.field_22793, shortcutText, 
                    buttonX3 + buttonWidth / 2, buttonY3 + (buttonHeight - this.field_22793.field_2000) / 2, 0xFFFFFFFF);
            }
        }
    }
    
    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        // Only button 0 is handled here; other buttons go straight to the superclass.
        if (button == 0) {
            
            // This repeats the geometry from renderSkinSelection, so hits land on the rows as
            // drawn. Because panelY2 always equals height - 10 there, the height and bottom-break
            // values below match that method.
            int panelWidth = Math.min(this.field_22789 / 3 - 5, 300);
            int panelX1 = 10;
            int panelY1 = 30;
            int panelX2 = Math.min(panelX1 + panelWidth, this.field_22789 - 10);
            
            int searchX1 = panelX1 + 5;
            int searchY1 = panelY1 + 5;
            int searchX2 = panelX2 - 5;
            int searchY2 = searchY1 + 20;
            
            // A click in the search box takes focus and stops here; a click anywhere else drops
            // focus before the other checks run.
            if (mouseX >= searchX1 && mouseX <= searchX2 && mouseY >= searchY1 && mouseY <= searchY2) {
                this.searchFocused = true;
                return true;
            } else {
                this.searchFocused = false;
            }
            
            int startY = searchY2 + 5;
            int itemHeight = 32;
            int availableHeight = this.field_22790 - 10 - startY;
            int maxItems = Math.min(filteredSkinFiles.size(), availableHeight / (itemHeight + 3));
            
            for (int i = 0; i < Math.min(maxItems, filteredSkinFiles.size() - this.scrollOffset); i++) {
                int skinIndex = i + this.scrollOffset;
                if (skinIndex >= filteredSkinFiles.size()) break;
                
                int x1 = searchX1;
                int y1 = startY + i * (itemHeight + 3);
                int x2 = searchX2;
                int y2 = y1 + itemHeight;
                
                if (y2 > this.field_22790 - 15) break;
                
                // Inside a row, the delete square takes precedence over selecting the row.
                if (mouseX >= x1 && mouseX <= x2 && mouseY >= y1 && mouseY <= y2) {
                    int deleteButtonSize = 16;
                    int deleteButtonX = x2 - deleteButtonSize - 5;
                    int deleteButtonY = y1 + (itemHeight - deleteButtonSize) / 2;
                    
                    if (mouseX >= deleteButtonX && mouseX <= deleteButtonX + deleteButtonSize && 
                        mouseY >= deleteButtonY && mouseY <= deleteButtonY + deleteButtonSize) {
                        
                        deleteSkin(filteredSkinFiles.get(skinIndex));
                        return true;
                    } else {
                        this.selectedSkin = filteredSkinFiles.get(skinIndex);
                        return true;
                    }
                }
            }
    
            // buttonFocus is set while rendering the preview buttons
            if (selectedSkin != null && !this.buttonFocus.isEmpty()) {
                // Any other non-empty value, which in practice is "use" from the Apply button,
                // falls to the default branch and applies the skin.
                switch (this.buttonFocus) {
                    case "setmodel_default": {
                        PreferenceManager.setModelPreference(selectedSkin.fileName, "default");
                      break;
                    }
                    case "setmodel_slim": {
                        PreferenceManager.setModelPreference(selectedSkin.fileName, "slim");
                      break;
                    }
                    case "set_shortcut": {
                        this.settingShortcut = true;
                        this.shortcutFileName = selectedSkin.fileName;
                      break;
                    }
                    default: this.applySkin();
                }
                return true;
            }
        }
        
        return super.method_25402(mouseX, mouseY, button);
    }
    
    /**
     * Resolves the model the same way as the preview, saves it even when it was already stored,
     * and passes the raw file bytes and the model to the upload call. The screen is closed only
     * after the upload call returns without throwing; any failure shows a toast and leaves the
     * screen open.
     */
    private void applySkin() {
        if (this.selectedSkin == null) return;
        
        try {
            byte[] skinBytes = Files.readAllBytes(this.selectedSkin.path);
            
            String savedModel = PreferenceManager.getModelPreference(this.selectedSkin.fileName);
            UtilsClientSide.ModelType modelType;
            
            if (savedModel != null) {
                modelType = savedModel.equals("slim") ? UtilsClientSide.ModelType.ALEX : UtilsClientSide.ModelType.STEVE;
            } else {
                try (InputStream stream = Files.newInputStream(this.selectedSkin.path)) {
                    class_1011 image = class_1011.method_4309(stream);
                    class_1043 texture = new class_1043(image);
                    modelType = UtilsClientSide.detectModelType(texture);
                    texture.close();
                }
            }
            
            PreferenceManager.setModelPreference(this.selectedSkin.fileName, modelType);
            UtilsClientSide.uploadSkinToServer(skinBytes, modelType);
            
            this.method_25419();
        } catch (IOException e) {
            UtilsClientSide.showSystemToast(class_2561.method_43470("Failed"), class_2561.method_43470("Can't Read Skin file: " + e.getMessage()));
        } catch (Exception e) {
            UtilsClientSide.showSystemToast(class_2561.method_43470("Failed"), class_2561.method_43470("Error: " + e.getMessage()));
        }
    }
    
    /**
     * Removes the file, the texture registered under its name, the closed texture object and its
     * stored preferences, then reloads the list. Selection is kept unless the deleted entry was
     * selected, in which case the first filtered entry, if any, becomes selected.
     */
    private void deleteSkin(SkinEntry skinToDelete) {
        try {
            // deleteIfExists does not throw when the file is already gone, so cleanup of cached
            // textures and preferences still runs.
            Files.deleteIfExists(skinToDelete.path);
            
            if (this.textureCache.containsKey(skinToDelete.fileName)) {
                class_2960 id = this.textureCache.get(skinToDelete.fileName);
                mc.method_1531().method_4615(id);
                this.textureCache.remove(skinToDelete.fileName);
            }
            
            if (this.textureObjects.containsKey(skinToDelete.fileName)) {
                class_1043 texture = this.textureObjects.get(skinToDelete.fileName);
                texture.close();
                this.textureObjects.remove(skinToDelete.fileName);
            }
            
            PreferenceManager.removePreference(skinToDelete.fileName);
            
            if (this.selectedSkin == skinToDelete) {
                this.selectedSkin = null;
            }
            
            // The reload rebinds a surviving selection to its new entry by name. It also resets
            // the scroll to the top.
            loadSkinFiles();
            
            if (this.selectedSkin == null && !filteredSkinFiles.isEmpty()) {
                this.selectedSkin = filteredSkinFiles.get(0);
            }
            
        } catch (Exception e) {
            UtilsClientSide.showSystemToast(class_2561.method_43470("Failed"), class_2561.method_43470("Error: " + e.getMessage()));
        }
    }
    
    @Override
    public boolean method_25401(double mouseX, double mouseY, double deltaX, double deltaY) {
        int panelWidth = Math.min(this.field_22789 / 3 - 5, 300);
        int panelX2 = Math.min(10 + panelWidth, this.field_22789 - 10);
        
        if (mouseX >= 10 && mouseX <= panelX2 && mouseY >= 60) {
            if (deltaY > 0 && this.scrollOffset > 0) {
                this.scrollOffset--;
                return true;
            } else if (deltaY < 0 && this.scrollOffset + 1 < filteredSkinFiles.size()) {
                this.scrollOffset++;
                return true;
            }
        }
        
        return super.method_25401(mouseX, mouseY, deltaX, deltaY);
    }

    @Override
    public void method_29638(List<Path> paths) {
        if (paths.isEmpty()) {
            UtilsClientSide.showSystemToast(class_2561.method_43470("Failed"), class_2561.method_43470("Whare is skin file?"));
            return;
        }
        
        int successCount = 0;
        int failCount = 0;
        String lastSuccessFileName = "";
        
        for (Path skinPath : paths) {
            File skinFile = skinPath.toFile();
            // Only the extension is checked at this point; a file named .png that does not decode
            // makes ImageIO.read return null, and the getWidth call that follows throws, so it
            // counts as a failure.
            if (!skinFile.getName().toLowerCase().endsWith(".png")) {
                failCount++;
                continue;
            }
            
            try {
                BufferedImage skinImage = ImageIO.read(skinFile);
                int width = skinImage.getWidth();
                int height = skinImage.getHeight();
                
                // Images wider or taller than 8192 pixels are rejected.
                if (width > 8192 || height > 8192) {
                    failCount++;
                    continue;
                }
                
                long fileSize = skinFile.length();
                // The limit is 5 * 1024 * 1024 = 5,242,880 bytes.
                if (fileSize > 5 * 1024 * 1024) {
                    failCount++;
                    continue;
                }
                
                String fileName = skinFile.getName();
                // If the wardrobe folder could not be created, wardrobeDir is null. This resolve
                // then throws and every file counts as failed.
                Path targetPath = wardrobeDir.resolve(fileName);

                // Append a counter until the name is free
                int counter = 1;
                while (Files.exists(targetPath)) {
                    // The counter is added to the name already renamed, so names nest. For
                    // example, "steve.png" becomes "steve_1.png", and if that also exists the next
                    // try is "steve_1_2.png", then "steve_1_2_3.png".
                    String nameWithoutExt = fileName.substring(0, fileName.lastIndexOf('.'));
                    String extension = fileName.substring(fileName.lastIndexOf('.'));
                    fileName = nameWithoutExt + "_" + counter + extension;
                    targetPath = wardrobeDir.resolve(fileName);
                    counter++;
                }
                
                // The loop above picked a free name, so REPLACE_EXISTING only matters if a file
                // with that name appears between the check and the copy.
                Files.copy(skinPath, targetPath, StandardCopyOption.REPLACE_EXISTING);
                successCount++;
                lastSuccessFileName = fileName;
                
            } catch (Exception e) {
                failCount++;
            }
        }
        
        // A single save names the file in the toast; several saves report only the count.
        if (successCount > 0) {
            if (successCount == 1) {
                UtilsClientSide.showSystemToast(class_2561.method_43470("Success"), class_2561.method_43470("Save: " + lastSuccessFileName));
            } else {
                UtilsClientSide.showSystemToast(class_2561.method_43470("Success"), class_2561.method_43470("Save " + successCount + " skin file!"));
            }
            
            loadSkinFiles();
            
            if (!lastSuccessFileName.isEmpty()) {
                String finalFileName = lastSuccessFileName;
                // The last saved name is looked up among the filtered entries. If the current
                // search hides it, the previous selection is kept.
                this.selectedSkin = filteredSkinFiles.stream()
                    .filter(skin -> skin.fileName.equals(finalFileName))
                    .findFirst()
                    .orElse(this.selectedSkin);
            }
        }
        
        if (failCount > 0) {
            if (successCount == 0) {
                UtilsClientSide.showSystemToast(class_2561.method_43470("Failed"), class_2561.method_43470("Can't save (" + failCount + " file)"));
            } else {
                UtilsClientSide.showSystemToast(class_2561.method_43470("Notify"), class_2561.method_43470("Saved " + successCount + " file, fail " + failCount + " file"));
            }
        }
    }
    
    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // In capture mode every key is consumed: Escape removes the stored shortcut for the file,
        // and any other key code becomes its shortcut.
        if (this.settingShortcut && this.shortcutFileName != null) {
            if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
                PreferenceManager.removeShortcutKey(this.shortcutFileName);
                this.settingShortcut = false;
                this.shortcutFileName = null;
            } else {
                PreferenceManager.setShortcutKey(this.shortcutFileName, keyCode);
                this.settingShortcut = false;
                this.shortcutFileName = null;
            }
            return true;
        }
        
        if (this.searchFocused) {
            // Escape here only drops focus and is consumed, so the screen stays open.
            if (keyCode == GLFW.GLFW_KEY_BACKSPACE) {
                // Backspace on an empty search is still consumed, so it never reaches the
                // superclass.
                if (!searchText.isEmpty()) {
                    searchText = searchText.substring(0, searchText.length() - 1);
                    filterSkins();
                }
                return true;
            } else if (keyCode == GLFW.GLFW_KEY_ESCAPE || keyCode == GLFW.GLFW_KEY_ENTER) {
                this.searchFocused = false;
                return true;
            }
        }
        
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean method_25400(char codePoint, int modifiers) {
        if (this.searchFocused && codePoint >= 32 && searchText.length() < 50) {
            searchText += codePoint;
            filterSkins();
            return true;
        }
        
        return super.method_25400(codePoint, modifiers);
    }
    
    @Override
    public void method_25432() {
        // Textures are released after the superclass handler runs.
        super.method_25432();
        cleanupTextures();
    }
    
    /**
     * Each release and close is wrapped separately, so one failure does not stop the rest.
     * Clearing both maps means a later lookup loads the file again.
     */
    private void cleanupTextures() {
        for (Map.Entry<String, class_2960> entry : textureCache.entrySet()) {
            try {
                mc.method_1531().method_4615(entry.getValue());
            } catch (Exception e) {}
        }
        
        for (class_1043 texture : textureObjects.values()) {
            try {
                texture.close();
            } catch (Exception e) {}
        }

        textureCache.clear();
        textureObjects.clear();
    }
    
    /**
     * Holds the name, path and pixel size read when the list was built; the size is not refreshed
     * if the file changes on disk. Entries are compared by reference for selection and hover
     * colouring.
     */
    private static class SkinEntry {
        final String fileName;
        final Path path;
        final int width;
        final int height;
        
        SkinEntry(String fileName, Path path, int width, int height) {
            this.fileName = fileName;
            this.path = path;
            this.width = width;
            this.height = height;
        }
    }
}
