package net.minecraft;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

/**
 * Stand-in for Minecraft's DrawContext: paints onto an image (fills, gradients, text, textures
 * from the texture manager), shifted by its matrix stack's translation.
 */
public class class_332 {
    private final Graphics2D graphics;
    private final class_1060 textures;
    private final class_4587 matrices = new class_4587();

    public class_332(BufferedImage target, class_1060 textures) {
        this.graphics = target.createGraphics();
        this.textures = textures;
        graphics.setFont(class_327.FONT);
    }

    public class_4587 method_51448() {
        return matrices;
    }

    /**
     * Drawing moves only by the offsets in the stack's top entry, rounded to whole pixels. Scaling
     * or rotation have no effect here, while the game applies the full matrix.
     */
    private int dx() {
        return Math.round(matrices.peek()[0]);
    }

    private int dy() {
        return Math.round(matrices.peek()[1]);
    }

    public void method_25294(int x1, int y1, int x2, int y2, int color) {
        method_25296(x1, y1, x2, y2, color, color);
    }

    public void method_25296(int x1, int y1, int x2, int y2, int colorStart, int colorEnd) {
        int left = Math.min(x1, x2) + dx(), top = Math.min(y1, y2) + dy();
        graphics.setPaint(new GradientPaint(0, top, new Color(colorStart, true), 0, top + Math.abs(y2 - y1), new Color(colorEnd, true)));
        graphics.fillRect(left, top, Math.abs(x2 - x1), Math.abs(y2 - y1));
    }

    public int method_51433(class_327 textRenderer, String text, int x, int y, int color, boolean shadow) {
        if ((color & 0xFC000000) == 0) {
            color |= 0xFF000000;
        }
        int baseline = y + dy() + 8;
        if (shadow) {
            graphics.setColor(new Color((color & 0xFCFCFC) >> 2 | color & 0xFF000000, true));
            graphics.drawString(text, x + dx() + 1, baseline + 1);
        }
        graphics.setColor(new Color(color, true));
        graphics.drawString(text, x + dx(), baseline);
        return x + textRenderer.method_1727(text) + (shadow ? 1 : 0);
    }

    public void method_25300(class_327 textRenderer, String text, int centerX, int y, int color) {
        method_51433(textRenderer, text, centerX - textRenderer.method_1727(text) / 2, y, color, true);
    }

    /**
     * Draws the region (u, v, regionWidth, regionHeight) of a textureWidth x textureHeight texture
     * into width x height at (x, y). A texture that is not registered draws magenta.
     */
    public void method_25293(class_2960 texture, int x, int y, int width, int height, float u, float v, int regionWidth, int regionHeight, int textureWidth, int textureHeight) {
        class_1043 registered = textures.get(texture);
        if (registered == null) {
            // A solid magenta rectangle is drawn, where the game falls back to its magenta and
            // black checkered missing texture.
            method_25294(x, y, x + width, y + height, 0xFFF800F8);
            return;
        }
        BufferedImage image = registered.method_4525().image;
        float scaleX = (float) image.getWidth() / textureWidth, scaleY = (float) image.getHeight() / textureHeight;
        graphics.drawImage(image, x + dx(), y + dy(), x + dx() + width, y + dy() + height, Math.round(u * scaleX), Math.round(v * scaleY),
                Math.round((u + regionWidth) * scaleX), Math.round((v + regionHeight) * scaleY), null);
    }

    public void method_25290(class_2960 texture, int x, int y, float u, float v, int width, int height, int textureWidth, int textureHeight) {
        method_25293(texture, x, y, width, height, u, v, width, height, textureWidth, textureHeight);
    }
}
