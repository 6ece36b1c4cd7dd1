package net.minecraft;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

/**
 * Stand-in for Minecraft's NativeImage: an ARGB image in memory.
 */
public class class_1011 implements AutoCloseable {
    final BufferedImage image;

    public class_1011(int width, int height, boolean useStb) {
        this(new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB));
    }

    private class_1011(BufferedImage image) {
        this.image = image;
    }

    public static class_1011 method_4309(InputStream stream) throws IOException {
        BufferedImage read = ImageIO.read(stream);
        if (read == null) {
            throw new IOException("Could not load image: not a PNG");
        }
        class_1011 result = new class_1011(read.getWidth(), read.getHeight(), true);
        result.image.getGraphics().drawImage(read, 0, 0, null);
        return result;
    }

    public int method_4307() {
        return image.getWidth();
    }

    public int method_4323() {
        return image.getHeight();
    }

    public int method_4315(int x, int y) {
        return image.getRGB(x, y);
    }

    public void method_4305(int x, int y, int color) {
        image.setRGB(x, y, color);
    }

    /**
     * Does nothing here. The game's NativeImage frees its native memory on close and can't be used
     * afterwards, but this image stays usable.
     */
    @Override
    public void close() {
    }
}
