package net.minecraft;

/**
 * Stand-in for Minecraft's InventoryScreen: its entity drawing paints the entity's skin texture as
 * a front view (head, body, arms and legs) centred in the box, size pixels to a block.
 */
public class class_490 {
    // u, v, width and height on the 64x64 skin, then x and y on the 16x32 figure
    private static final int[][] PARTS = {{8, 8, 8, 8, 4, 0}, {20, 20, 8, 12, 4, 8}, {44, 20, 4, 12, 0, 8},
            {36, 52, 4, 12, 12, 8}, {4, 20, 4, 12, 4, 20}, {20, 52, 4, 12, 8, 20}};

    public static void method_2486(class_332 context, int x1, int y1, int x2, int y2, int size, float f, float mouseX, float mouseY, class_742 entity) {
        class_8685 skin = entity.method_52814();
        boolean slim = skin.comp_1629() == class_8685.class_7920.field_41122;
        float unit = size * 1.8F / 32;
        int left = (x1 + x2) / 2 - Math.round(8 * unit);
        int top = (y1 + y2) / 2 - Math.round(16 * unit);
        for (int i = 0; i < PARTS.length; i++) {
            int[] part = PARTS[i];
            boolean slimArm = slim && (i == 2 || i == 3);
            int width = slimArm ? 3 : part[2];
            int x = slimArm && i == 2 ? 1 : part[4];
            context.method_25293(skin.comp_1626(), left + Math.round(x * unit), top + Math.round(part[5] * unit),
                    Math.round(width * unit), Math.round(part[3] * unit), part[0], part[1], width, part[3], 64, 64);
        }
    }
}
