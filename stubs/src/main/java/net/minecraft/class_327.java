package net.minecraft;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.image.BufferedImage;

/**
 * Stand-in for Minecraft's TextRenderer: measures text in the font that class_332 draws with.
 */
public class class_327 {
    /**
     * A 9-point AWT sans-serif font is used, so text widths differ from those of the game's glyph
     * font.
     */
    static final Font FONT = new Font(Font.SANS_SERIF, Font.PLAIN, 9);
    private static final FontMetrics METRICS = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics().getFontMetrics(FONT);

    public final int field_2000 = 9;

    public int method_1727(String text) {
        return METRICS.stringWidth(text);
    }

    public String method_27523(String text, int width) {
        int end = text.length();
        while (end > 0 && method_1727(text.substring(0, end)) > width) {
            end--;
        }
        return text.substring(0, end);
    }
}
