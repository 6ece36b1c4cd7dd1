package net.minecraft;

/**
 * Stand-in for Minecraft's NativeImageBackedTexture.
 */
public class class_1043 implements AutoCloseable {
    private final class_1011 image;

    /**
     * Uploads nothing; only keeps the image.
     */
    public class_1043(class_1011 image) {
        this.image = image;
    }

    public class_1011 method_4525() {
        return image;
    }

    @Override
    public void close() {
        image.close();
    }
}
