/*
 * Defines the payload types and handlers that move skin images between clients and the server. The
 * server keeps SKIN_MAP (UUID to skinData), backed by files in ./magicskin/cache named uuid_model.
 * Their bytes pass through Utils.swapBytes when written and Utils.restoreBytes when read. Uploads
 * arrive either whole (skin_upload_payload) or in three steps (start, chunks, complete) that are
 * staged per player in PENDING_UPLOADS. Once stored, a skin is broadcast to every online player as
 * update_skin_payload. Clients ask for other players' skins with get_skin_payload, and both reply
 * types feed SkinManager.ApplySkinToCache on the client thread.
 */
package moe.dravatro.magicskin.network;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import moe.dravatro.magicskin.MagicSkin;
import moe.dravatro.magicskin.Utils.Utils;
import moe.dravatro.magicskin.manager.SkinManager;
import moe.dravatro.magicskin.network.payload.get_skin_payload;
import moe.dravatro.magicskin.network.payload.skin_response_payload;
import moe.dravatro.magicskin.network.payload.skin_upload_chunk_payload;
import moe.dravatro.magicskin.network.payload.skin_upload_complete_payload;
import moe.dravatro.magicskin.network.payload.skin_upload_payload;
import moe.dravatro.magicskin.network.payload.skin_upload_start_payload;
import moe.dravatro.magicskin.network.payload.update_skin_payload;

import net.fabricmc.api.EnvType;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_3222;

public class SkinNetworkManager {
    /**
     * Holds restored (unswapped) bytes per player. It is filled at startup by LoadSkinData, on
     * demand by getSkin, and on upload by saveSkin.
     */
    private static final Map<UUID, skinData> SKIN_MAP = new ConcurrentHashMap<>();
    /**
     * At most one staged upload per player: a new start packet replaces the previous one.
     */
    private static final Map<UUID, ChunkedUpload> PENDING_UPLOADS = new ConcurrentHashMap<>();

    /**
     * Used here only to bound the chunk count: 5242880 / 30000 is 174 in integer division, so at
     * most 175 chunks are accepted.
     */
    public static final int CHUNK_SIZE = 30000;
    // The wardrobe imports skin files of at most 5 MiB.
    private static final int MAX_UPLOAD_SIZE = 5 * 1024 * 1024;

    private static final String SKIN_DIR = "./magicskin/cache";

    public static void registerClientReceiver() {
        PayloadTypeRegistry.playS2C().register(update_skin_payload.ID, update_skin_payload.CODEC);

        // Both client handlers move work onto the client thread with context.client().execute
        // before touching the skin cache.
        ClientPlayNetworking.registerGlobalReceiver(update_skin_payload.ID, (payload, context) -> {
            context.client().execute(() -> {
                try {
                    UUID updatedPlayerUUID = payload.playerUUID();
                    byte[] skinData = payload.skinData();
                    String modelType = payload.modelType();

                    SkinManager.ApplySkinToCache(skinData, updatedPlayerUUID, modelType);
                } catch (Exception e) {
                    MagicSkin.LOGGER.error("Error reading skin packet", e);
                }
            });
        });

        PayloadTypeRegistry.playS2C().register(skin_response_payload.ID, skin_response_payload.CODEC);

        ClientPlayNetworking.registerGlobalReceiver(skin_response_payload.ID, (payload, context) -> {
            context.client().execute(() -> {
                try {
                    UUID uuid = payload.playerUUID();
                    byte[] skinData = payload.skinData();
                    String modelType = payload.modelType();

                    SkinManager.ApplySkinToCache(skinData, uuid, modelType);
                } catch (Exception e) {
                    MagicSkin.LOGGER.error("Error processing received skin data", e);
                }
            });
        });
    }

    public static void registerServerReceiver() {
        // Only on a dedicated server. In a client environment these server-to-client types are
        // registered by registerClientReceiver instead.
        if (FabricLoader.getInstance().getEnvironmentType().equals(EnvType.SERVER)) {
            PayloadTypeRegistry.playS2C().register(update_skin_payload.ID, update_skin_payload.CODEC);
            PayloadTypeRegistry.playS2C().register(skin_response_payload.ID, skin_response_payload.CODEC);
        }

        PayloadTypeRegistry.playC2S().register(update_skin_payload.ID, update_skin_payload.CODEC);

        // Relays to every player except the sender, under the sender's own profile id rather than
        // any id from the payload. Nothing is saved to disk on this path.
        ServerPlayNetworking.registerGlobalReceiver(update_skin_payload.ID, (payload, context) -> {
            context.server().execute(() -> {
                for (class_3222 targetPlayer : context.server().method_3760().method_14571()) {
                    if (targetPlayer != context.player()) {
                        update_skin_payload packet = new update_skin_payload(context.player().method_7334().getId(),
                                payload.skinData(), payload.modelType());
                        ServerPlayNetworking.send(targetPlayer, packet);
                    }
                }
            });
        });

        PayloadTypeRegistry.playC2S().register(get_skin_payload.ID, get_skin_payload.CODEC);

        ServerPlayNetworking.registerGlobalReceiver(get_skin_payload.ID, (payload, context) -> {
            UUID targetUuid = payload.targetUUID();
            context.server().execute(() -> {
                skinData data = getSkin(targetUuid);
                byte[] skin = data.skin;

                // getSkin returns an empty array for unknown players, so a length of 0 means no
                // reply is sent.
                if (skin.length > 0) {
                    skin_response_payload packet = new skin_response_payload(targetUuid, skin, data.modelType);
                    ServerPlayNetworking.send(context.player(), packet);
                } else {
                    MagicSkin.LOGGER.info("No skin data found for player " + targetUuid);
                }
            });
        });

        PayloadTypeRegistry.playC2S().register(skin_upload_start_payload.ID, skin_upload_start_payload.CODEC);

        ServerPlayNetworking.registerGlobalReceiver(skin_upload_start_payload.ID, (payload, context) -> {
            try {
                UUID playerUUID = context.player().method_7334().getId();
                String modelType = payload.modelType();
                int totalChunks = payload.totalChunks();
                int totalSize = payload.totalSize();
                // Checked on the network thread before anything is staged. For example, 5242880
                // bytes in 175 chunks passes, while 5242881 bytes or 176 chunks is rejected.
                if (totalSize < 0 || totalSize > MAX_UPLOAD_SIZE || totalChunks < 0 || totalChunks > MAX_UPLOAD_SIZE / CHUNK_SIZE + 1) {
                    MagicSkin.LOGGER.warn("Rejected skin upload of " + totalSize + " bytes in " + totalChunks + " chunks from " + playerUUID);
                    return;
                }

                context.server().execute(() -> {
                    // Stale uploads (started more than 60000 ms ago) are swept only when some
                    // player starts a new upload.
                    PENDING_UPLOADS.values().removeIf(pending -> System.currentTimeMillis() - pending.startTime > 60000);
                    PENDING_UPLOADS.put(playerUUID, new ChunkedUpload(modelType, totalChunks, totalSize));
                });

            } catch (Exception e) {
                MagicSkin.LOGGER.error("Error reading upload start packet", e);
            }
        });

        PayloadTypeRegistry.playC2S().register(skin_upload_chunk_payload.ID, skin_upload_chunk_payload.CODEC);

        ServerPlayNetworking.registerGlobalReceiver(skin_upload_chunk_payload.ID, (payload, context) -> {
            try {
                UUID playerUUID = context.player().method_7334().getId();
                int chunkIndex = payload.chunkIndex();
                byte[] chunkData = payload.chunkData();

                context.server().execute(() -> {
                    ChunkedUpload upload = PENDING_UPLOADS.get(playerUUID);
                    if (upload != null) {
                        // Out-of-range indices are dropped silently. A repeated index overwrites
                        // the earlier chunk, so it is counted once.
                        if (chunkIndex >= 0 && chunkIndex < upload.totalChunks) {
                            upload.chunks.put(chunkIndex, chunkData);
                        }
                    } else {
                        MagicSkin.LOGGER.warn("Received chunk for unknown upload: " + playerUUID);
                    }
                });

            } catch (Exception e) {
                MagicSkin.LOGGER.error("Error reading chunk packet", e);
            }
        });

        PayloadTypeRegistry.playC2S().register(skin_upload_complete_payload.ID, skin_upload_complete_payload.CODEC);

        ServerPlayNetworking.registerGlobalReceiver(skin_upload_complete_payload.ID, (payload, context) -> {
            try {
                UUID playerUUID = context.player().method_7334().getId();

                context.server().execute(() -> {
                    // Removed before any check, so an incomplete or failed upload must start again
                    // with a new start packet.
                    ChunkedUpload upload = PENDING_UPLOADS.remove(playerUUID);
                    // Complete means the number of distinct chunk indices equals totalChunks.
                    if (upload != null && upload.isComplete()) {
                        try {
                            byte[] skinData = upload.assembleData();

                            saveSkin(playerUUID, skinData, upload.modelType);

                            // Unlike the relay in the update_skin_payload handler, this broadcast
                            // also reaches the uploader.
                            for (class_3222 serverPlayer : context.server().method_3760().method_14571()) {
                                update_skin_payload packet = new update_skin_payload(
                                        playerUUID,
                                        skinData,
                                        upload.modelType
                                );
                                ServerPlayNetworking.send(serverPlayer, packet);
                            }

                        } catch (Exception ex) {
                            MagicSkin.LOGGER.error("Error processing completed upload", ex);
                        }
                    } else if (upload != null) {
                        MagicSkin.LOGGER.error("Upload marked complete but missing chunks: " +
                                upload.chunks.size() + "/" + upload.totalChunks);
                    } else {
                        MagicSkin.LOGGER.warn("Received completion for unknown upload: " + playerUUID);
                    }
                });

            } catch (Exception e) {
                MagicSkin.LOGGER.error("Error reading completion packet", e);
            }
        });

        PayloadTypeRegistry.playC2S().register(skin_upload_payload.ID, skin_upload_payload.CODEC);

        ServerPlayNetworking.registerGlobalReceiver(skin_upload_payload.ID, (payload, context) -> {
            try {
                UUID playerUUID = context.player().method_7334().getId();
                byte[] skinData = payload.skinData();
                String modelType = payload.modelType();

                // Stores the skin as received and broadcasts it to every online player, the sender
                // included.
                context.server().execute(() -> {
                    try {
                        saveSkin(playerUUID, skinData, modelType);

                        for (class_3222 serverPlayer : context.server().method_3760().method_14571()) {
                            update_skin_payload packet = new update_skin_payload(
                                    playerUUID,
                                    skinData,
                                    modelType
                            );
                            ServerPlayNetworking.send(serverPlayer, packet);
                        }
                    } catch (Exception ex) {
                        MagicSkin.LOGGER.error("Error broadcasting skin", ex);
                    }
                });

            } catch (Exception e) {
                MagicSkin.LOGGER.error("Error reading skin upload packet", e);
            }
        });
    }

    public static void LoadSkinData() {
        try {
            Path skinPath = Paths.get(SKIN_DIR);
            if (!Files.exists(skinPath)) {
                Files.createDirectories(skinPath);
            }

            try (Stream<Path> files = Files.list(skinPath)) {
                files.forEach(path -> {
                    try {
                        String fileName = path.getFileName().toString();
                        // saveSkin writes <uuid>_<model> with no extension.
                        int dotIndex = fileName.contains(".") ? fileName.lastIndexOf(".") : fileName.length();

                        if (dotIndex > 0) {
                            String baseName = fileName.substring(0, dotIndex);
                            // UUID strings contain hyphens but no underscores, so the first part
                            // is the UUID and the second is the model, e.g. "slim".
                            String uuidStr = baseName.split("_")[0];
                            String modelType = baseName.split("_")[1];

                            try {
                                UUID uuid = UUID.fromString(uuidStr);
                                byte[] data = Files.readAllBytes(path);
                                // restoreBytes reverses the swapBytes applied by saveSkin, so the
                                // map holds the bytes as uploaded.
                                SKIN_MAP.put(uuid, new skinData(modelType, Utils.restoreBytes(data)));
                            } catch (IllegalArgumentException uuidEx) {
                                MagicSkin.LOGGER.warn("Skipping file with invalid UUID format: {}", fileName);
                            }
                        } else {
                            MagicSkin.LOGGER.warn("Skipping file without extension: {}", fileName);
                        }
                    } catch (IOException readEx) {
                        MagicSkin.LOGGER.error("Error reading skin file: {}", path, readEx);
                    }
                });
            }

            MagicSkin.LOGGER.info("Loaded " + SKIN_MAP.size() + " player skins into memory");

        } catch (IOException e) {
            MagicSkin.LOGGER.error("Error reading skin folder", e);
        }
    }

    public static skinData getSkin(UUID uuid) {
        skinData skin = SKIN_MAP.get(uuid);

        if (skin == null) {
            try {
                Path skinDir = Paths.get(SKIN_DIR);
                String uuidStr = uuid.toString();

                Path skinFile;
                try (Stream<Path> files = Files.list(skinDir)) {
                    // Files are matched by UUID prefix and the first match is used. The model is
                    // then taken from the text after the first underscore.
                    skinFile = files
                            .filter(path -> path.getFileName().toString().startsWith(uuidStr))
                            .findFirst()
                            .orElse(null);
                }

                if (skinFile != null && Files.exists(skinFile)) {
                    skin = new skinData(skinFile.getFileName().toString().split("_")[1],Utils.restoreBytes(Files.readAllBytes(skinFile)));
                    SKIN_MAP.put(uuid, skin);
                }
            } catch (IOException e) {
                MagicSkin.LOGGER.error("Error reading skin file for " + uuid, e);
            }
        }

        // The placeholder is not cached, so every miss for an unknown player lists the directory
        // again.
        return skin != null ? skin : new skinData("slim",new byte[0]);
    }

    public static void saveSkin(UUID uuid, byte[] data, String modelType) {
        try {
            Path baseDir = Paths.get(SKIN_DIR).toAbsolutePath().normalize();
            // After normalizing, the file must sit directly in baseDir. A modelType containing a
            // separator or ".." resolves elsewhere and is rejected, while "slim" passes.
            Path filePath = baseDir.resolve(uuid.toString() + "_" + modelType).normalize();
            if (!baseDir.equals(filePath.getParent())) {
                MagicSkin.LOGGER.warn("Rejected skin file name for player " + uuid + " with model type: " + modelType);
                return;
            }
            // Only the file holds swapped bytes. SKIN_MAP below keeps the original data.
            byte[] protectImage = Utils.swapBytes(data);
            Files.write(filePath, protectImage);
            // Deletes the player's other files, so changing from uuid_slim to uuid_default leaves
            // one file. The return value of delete is ignored.
            try (Stream<Path> files = Files.list(baseDir)) {
                files.filter(path -> path.getFileName().toString().startsWith(uuid + "_") && !path.equals(filePath))
                        .forEach(path -> path.toFile().delete());
            }
            SKIN_MAP.put(uuid, new skinData(modelType, data));
        } catch (IOException e) {
            MagicSkin.LOGGER.error("Error saving skin for player " + uuid, e);
        }
    }

    /**
     * modelType is the string sent by the uploader. skin holds the unswapped image bytes, or an
     * empty array as the not-found placeholder from getSkin.
     */
    public record skinData(String modelType, byte[] skin) {}

    private static class ChunkedUpload {
        final String modelType;
        final int totalChunks;
        final int totalSize;
        final Map<Integer, byte[]> chunks;
        /**
         * Read by the sweep in the start handler to drop uploads older than 60000 ms.
         */
        final long startTime;

        ChunkedUpload(String modelType, int totalChunks, int totalSize) {
            this.modelType = modelType;
            this.totalChunks = totalChunks;
            this.totalSize = totalSize;
            this.chunks = new HashMap<>();
            this.startTime = System.currentTimeMillis();
        }

        boolean isComplete() {
            return chunks.size() == totalChunks;
        }

        /**
         * Copies the chunks in index order into an array of totalSize, skipping absent indices.
         * For example, totalSize 65000 with chunks of 30000, 30000 and 5000 fills it exactly. A
         * shorter total leaves trailing zero bytes, and a longer one makes arraycopy throw, which
         * the completion handler logs.
         */
        byte[] assembleData() {
            byte[] result = new byte[totalSize];
            int offset = 0;

            for (int i = 0; i < totalChunks; i++) {
                byte[] chunk = chunks.get(i);
                if (chunk != null) {
                    System.arraycopy(chunk, 0, result, offset, chunk.length);
                    offset += chunk.length;
                }
            }

            return result;
        }
    }
}
