package moe.dravatro.magicskin.Utils;

import com.google.common.collect.Maps;
import com.mojang.authlib.GameProfile;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.UUID;

import moe.dravatro.magicskin.MagicSkin;
import moe.dravatro.magicskin.manager.SkinManager;
import moe.dravatro.magicskin.network.payload.skin_upload_chunk_payload;
import moe.dravatro.magicskin.network.payload.skin_upload_complete_payload;
import moe.dravatro.magicskin.network.payload.skin_upload_payload;
import moe.dravatro.magicskin.network.payload.skin_upload_start_payload;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_1664;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3417;
import net.minecraft.class_370;
import net.minecraft.class_638;
import net.minecraft.class_742;
import net.minecraft.class_746;
import net.minecraft.class_8685;

import org.jetbrains.annotations.NotNull;

@Environment(EnvType.CLIENT)
public class UtilsClientSide {
    /**
     * Epoch milliseconds before which uploadSkinToServer refuses to send; starting at 0 lets the
     * first upload through.
     */
    private static long nextUploadTime = 0;
    /**
     * Captured once when the class loads; showSystemToast uses this instance, while the other
     * methods fetch the client again on each call.
     */
    private static final class_310 client = class_310.method_1551();
    /**
     * Shared map of UUID to Data; this file creates it but does not read or write it.
     */
    public static Map<UUID, Data> SkinCache = initializeSkinMap();
    private static Map<UUID, Data> initializeSkinMap(){
        return Maps.newHashMap();
    }

    /**
     * Represents the amount of data that can be sent per packet.
     */
    private final static int MAX_PAYLOAD_SIZE = 30000;

    /**
     * The id strings travel in the upload payloads, and ClientKeyBinding maps the stored
     * preference "slim" back to ALEX and any other value to STEVE.
     */
    public enum ModelType {
        ALEX("slim"), STEVE("default");

        public final String id;

        ModelType(String id) {
            this.id = id;
        }
        public String getId() {
            return id;
        }
    }
    public record Data(UUID uuid, ModelType type, class_2960 skin) {}

    /**
     * Returns null for null or empty bytes, for an IOException while reading, and for any other
     * exception, which is logged; callers must check for null.
     */
    public static class_1043 getImageFromBytes(byte[] imageData) {
        if (imageData == null || imageData.length == 0) {
            return null;
        }

        try {
            return getImageFromStream(new ByteArrayInputStream(imageData));
        } catch (Exception e) {
            MagicSkin.LOGGER.error("Failed to create texture from image data", e);
            return null;
        }
    }

    /**
     * The stream is closed in the finally block whether reading succeeds or fails.
     */
    private static class_1043 getImageFromStream(InputStream image) {
        class_1011 imgSkin;
        try {
            imgSkin = class_1011.method_4309(image);
        } catch (IOException exception) {
            return null;
        } finally {
            try {
                if (image != null) {
                    image.close();
                }
            } catch (IOException _ignored) {
            }
        }

        // Only reached when reading succeeded, so parseImage never gets a null image from here.
        return new class_1043(parseImage(imgSkin));
    }

    // 对高分辨率图像进行特殊处理
    private static class_1011 parseImage(class_1011 image) {
        int limit = 8192; // 支持到8192x8192的高清图像
        int imgW = 64; // Default width
        int imgH = 64; // Default height

        // A width that is a multiple of 64 from 64 to 8192 sets a square canvas of that width; any
        // other width starts from 64x64.
        int srcW = image.method_4307();
        int srcH = image.method_4323();

        // 检查是否为高清皮肤（宽度在64到limit之间且为64的倍数）
        if (srcW >= 64 && srcW <= limit && srcW % 64 == 0) {
            // 这是一个高清皮肤，保持原始宽高比
            imgW = srcW;
            imgH = srcW; // 保持1:1的比例，与标准皮肤相同
        }

        // Doubling keeps the canvas a power-of-two multiple of its start until it covers the
        // source. For example 100x100 starts at 64x64 and ends at 128x128, 64x32 stays 64x64, and
        // 16384 wide starts at 64 and doubles up to 16384.
        while (imgW < srcW || imgH < srcH) {
            imgW *= 2;
            imgH *= 2;
        }

        // Source pixels are copied to the same coordinates, so any extra area, such as the lower
        // half for a 64x32 source, keeps whatever the new image holds when created.
        class_1011 reImage = new class_1011(imgW, imgH, true);

        // 将原图像素复制到新图像
        for (int x = 0; x < srcW; x++) {
            for (int y = 0; y < srcH; y++) {
                reImage.method_4305(x, y, image.method_4315(x, y));
            }
        }
        // The source image is closed here, so the caller must not use it after parseImage returns.
        image.close();

        return reImage;
    }

    public static void showSystemToast(class_2561 title, class_2561 description) {
        client.method_1566().method_1999(new class_370(class_370.class_9037.field_47588, title, description));
    }

    /**
     * Returns null when there is no local player.
     */
    public static UUID getPlayerUUID() {
        class_310 client = class_310.method_1551();
        if (client.field_1724 != null) {
            return client.field_1724.method_7334().getId();
        }
        return null;
    }

    /**
     * Uploads the given skin data to the server.
     */
    public static void uploadSkinToServer(byte[] skinByte, ModelType modelType) {
        try {
            UUID playerUUID = getPlayerUUID();
            if (playerUUID == null) {
                MagicSkin.LOGGER.error("Cannot upload skin: player UUID is null");
                return;
            }
            // This runs before the cooldown check, so it happens on throttled calls too.
            SkinManager.update(playerUUID);
            // Counts the model id and the 36-character UUID string on top of the skin bytes; for
            // example a 29,000-byte skin with "slim" gives 29,040, below 30,000, so it is sent
            // directly, while a total of exactly 30,000 goes chunked.
            int dataSize = skinByte.length + modelType.id.getBytes().length + playerUUID.toString().getBytes().length;

            // While the cooldown is active nothing is sent; the player only hears a sound and sees
            // the wait message.
            if (nextUploadTime <= System.currentTimeMillis()) {
                // 使用UUID上传payload
                if (dataSize < MAX_PAYLOAD_SIZE) {
                    // 直接上传皮肤数据
                    uploadSkinDirectly(playerUUID, skinByte, modelType);
                } else {
                    // 使用分块传输
                    uploadSkinChunked(playerUUID, skinByte, modelType);
                }

                // The cooldown starts when the send task is queued, not when it finishes, and it
                // is set even if the chunked task later finds no connection.
                nextUploadTime = System.currentTimeMillis() + 2500;
                if (class_310.method_1551().field_1724 != null) {
                    class_310.method_1551().field_1724.method_5783(class_3417.field_17481, 1.0F, 1.0F);
                    class_310.method_1551().field_1724.method_7353(
                            class_2561.method_43470("§aYour skin has been changed!"), true);
                }
            } else if (class_310.method_1551().field_1724 != null) {
                class_310.method_1551().field_1724.method_5783(class_3417.field_15008, 1.0F, 1.0F);
                class_310.method_1551().field_1724.method_7353(
                        class_2561.method_43470("§cPlease wait a moment before trying again."), true);
            }
        } catch (Exception e) {
            MagicSkin.LOGGER.error("Failed to upload skin to server", e);
        }
    }

    /**
     * Uploads the skin data directly.
     * 直接上传皮肤数据
     */
    private static void uploadSkinDirectly(UUID playerUUID, byte[] skinByte, ModelType modelType) {
        // Posted to the client's executor, so the send runs on the client thread after this method
        // returns.
        class_310.method_1551().execute(() -> {
            ClientPlayNetworking.send(new skin_upload_payload(playerUUID, skinByte, modelType.id));
            MagicSkin.LOGGER.info("Uploaded skin directly (size: " + skinByte.length + " bytes)");
        });
    }

    /**
     * Uploads the skin data using chunked transfer.
     * 将皮肤数据拆分为多个块发送到服务器
     */
    private static void uploadSkinChunked(UUID playerUUID, byte[] skinByte, ModelType modelType) {
        int dataSize = skinByte.length;
        // Only the skin bytes are split; for example 65,000 bytes gives ceil(65000 / 30000) = 3
        // chunks.
        int totalChunks = (int) Math.ceil((double) dataSize / MAX_PAYLOAD_SIZE);

        // Start, every chunk in index order and complete are sent inside one task, which keeps
        // them in that order.
        class_310.method_1551().execute(() -> {
            try {
                if (!isConnected()) {
                    MagicSkin.LOGGER.warn("Cannot upload skin: not connected to server");
                    return;
                }

                ClientPlayNetworking.send(new skin_upload_start_payload(playerUUID, modelType.id, totalChunks, dataSize));


                for (int i = 0; i < totalChunks; i++) {
                    int offset = i * MAX_PAYLOAD_SIZE;
                    // Every chunk is full size except the last; in the 65,000-byte example the
                    // chunks are 30,000, 30,000 and 5,000 bytes.
                    int chunkLength = Math.min(MAX_PAYLOAD_SIZE, dataSize - offset);
                    byte[] chunkData = new byte[chunkLength];
                    System.arraycopy(skinByte, offset, chunkData, 0, chunkLength);
                    sendChunk(playerUUID, i, chunkData);
                }

                ClientPlayNetworking.send(new skin_upload_complete_payload(playerUUID));
            } catch (Exception e) {
                MagicSkin.LOGGER.error("Error during chunked upload", e);
            }
        });
    }

    /**
     * Sends a single chunk of skin data to the server.
     * 发送单个皮肤数据块到服务器
     */
    private static void sendChunk(UUID playerUUID, int chunkIndex, byte[] chunkData) {
        // The connection is checked again for each chunk, and a chunk is skipped with a warning
        // when the check fails.
        if (!isConnected()) {
            MagicSkin.LOGGER.warn("Skipping chunk " + chunkIndex + ": not connected");
            return;
        }

        ClientPlayNetworking.send(new skin_upload_chunk_payload(playerUUID, chunkIndex, chunkData));
    }

    /**
     * Checks if the client is connected to a server.
     */
    private static boolean isConnected() {
        class_310 client = class_310.method_1551();
        // True only when the client, the object from method_1562 and the local player are all
        // non-null.
        return client != null && client.method_1562() != null && client.field_1724 != null;
    }


    /**
     * Returns ALEX when the image is null. Otherwise it samples three rows at x 47, and if any of
     * them is opaque it samples x 40; STEVE is returned only when both columns have an opaque
     * pixel.
     */
    public static ModelType detectModelType(class_1043 texture) {
        class_1011 image = texture.method_4525();
        if (image == null) {
            return ModelType.ALEX; // 默认
        }

        int x = 47; // 示例坐标（Alex皮肤手臂区域）
        int y = 52;
        int width = image.method_4307();
        int height = image.method_4323();

        // 动态计算相对坐标（标准皮肤尺寸为 64x64）
        float scaleX = (float) width / 64;
        float scaleY = (float) height / 64;

        // 检查 Alex 皮肤特征区域（手臂）
        boolean isAlex = true;
        for (int i = 0; i < 3; i++) { // 检查3个连续像素
            // Coordinates are scaled from a 64x64 layout; on a 128x128 image the scale is 2, so
            // the samples are x 94 at y 104, 106 and 108.
            int checkY = Math.round((y + i) * scaleY);
            int checkX = Math.round(x * scaleX);

            // A sample that falls outside the image is skipped and so counts as transparent.
            if (checkY < height && checkX < width) {
                int pixelColor = image.method_4315(checkX, checkY);
                // Alpha is taken from the top byte of the pixel value; a value above 128 counts as
                // opaque.
                int alpha = (pixelColor >> 24) & 0xFF;
                if (alpha > 128) {  // Not transparent
                    isAlex = false;
                    break;
                }
            }
        }

        // 如果第一处不是 Alex，检查另一处
        if (!isAlex) {
            // Reached only when the first column had an opaque pixel; the result now depends on
            // the x 40 column alone.
            isAlex = true;
            x = 40; // 另一处检查的 x 坐标
            for (int i = 0; i < 3; i++) {
                int checkY = Math.round((y + i) * scaleY);
                int checkX = Math.round(x * scaleX);

                if (checkY < height && checkX < width) {
                    int pixelColor = image.method_4315(checkX, checkY);
                    int alpha = (pixelColor >> 24) & 0xFF;
                    if (alpha > 128) {  // Not transparent
                        isAlex = false;
                        break;
                    }
                }
            }
        }

        return isAlex ? ModelType.ALEX : ModelType.STEVE;
    }

    public static class_742 createFakePlayer(class_2960 skinTexture, class_746 player, class_638 level, ModelType modelType) {
        // A random UUID is used for the profile, and the name comes from the given player's
        // method_5476 text.
        GameProfile profile = new GameProfile(UUID.randomUUID(), player.method_5476().getString());
        // Anonymous subclass whose overrides report fixed values instead of real state: the given
        // skin texture, false for most checks, true for every part queried by method_7348, and
        // fixed name texts.
        return new class_742(level, profile) {

            @Override
            public @NotNull class_8685 method_52814() {
                // modelType picks field_41122 for ALEX and field_41123 for STEVE; the other three
                // arguments are null.
                return new class_8685(skinTexture, null, null, null, modelType == ModelType.ALEX ? class_8685.class_7920.field_41122 : class_8685.class_7920.field_41123, true);
            }

            @Override
            public boolean method_7325() {
                return false;
            }

            @Override
            public boolean method_7337() {
                return false;
            }

            @Override
            public boolean method_7348(class_1664 part) {
                return true;
            }

            @Override
            public boolean method_5733() {
                return false;
            }

            @Override
            public class_2561 method_5476() {
                return class_2561.method_43470("MagicSkin");
            }

            @Override
            public class_2561 method_5477() {
                return class_2561.method_43473();
            }

            @Override
            public boolean method_16914() {
                return false;
            }
        };
    }

}
