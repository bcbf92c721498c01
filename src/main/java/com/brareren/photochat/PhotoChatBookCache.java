/*
 * Keeps a disk cache of book images under the server directory, keyed by a 64-character lowercase
 * hex id, and sends cached images to players. store checks the client's upload, writes it only
 * when no file exists yet for that id, and then forwards the payload to every online player who
 * can receive it. request reads a cached file and sends it back to the asking player only. Both go
 * through path(), which fixes cacheDir on first use and creates the directory on every call.
 */
package com.brareren.photochat;

import com.brareren.photochat.net.BookImagePayload;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class PhotoChatBookCache {
    /**
     * Set from the first server passed to path() and reused afterwards, even if a different server
     * is passed later.
     */
    private static Path cacheDir;

    private PhotoChatBookCache() {
    }

    public static void store(BookImagePayload payload, ServerPlayNetworking.Context context) {
        ServerPlayer sender = context.player();
        // Rejects ids that are not exactly 64 lowercase hex characters, empty images, and images
        // over MAX_BYTES; only the sender is told.
        if (!validId(payload.id()) || payload.image().length == 0 || payload.image().length > BookImagePayload.MAX_BYTES) {
            sender.sendSystemMessage(Component.literal("§c[PhotoChat] Некорректная картинка книги."));
            return;
        }

        try {
            Path path = path(context.server(), payload.id());
            // The first upload for an id wins, and a later upload with the same id leaves the
            // stored file as it is.
            if (!Files.exists(path)) {
                Files.write(path, payload.image());
            }
            // Runs whether or not the file was new, so every capable online player, the sender
            // included, gets the payload on each upload.
            broadcast(context.server(), payload);
        } catch (IOException error) {
            PhotoChatMod.LOGGER.warn("Failed to store book image", error);
            sender.sendSystemMessage(Component.literal("§c[PhotoChat] Не удалось сохранить картинку книги на сервере."));
        }
    }

    public static void request(String id, ServerPlayNetworking.Context context) {
        // Bad ids get no reply at all.
        if (!validId(id)) {
            return;
        }

        try {
            Path path = path(context.server(), id);
            if (!Files.isRegularFile(path)) {
                return;
            }

            byte[] bytes = Files.readAllBytes(path);
            // Sizes are checked again on read, so a file that is empty or larger than MAX_BYTES is
            // not sent.
            if (bytes.length <= 0 || bytes.length > BookImagePayload.MAX_BYTES) {
                return;
            }

            if (ServerPlayNetworking.canSend(context.player(), BookImagePayload.TYPE)) {
                ServerPlayNetworking.send(context.player(), new BookImagePayload(id, bytes));
            }
        } catch (IOException error) {
            PhotoChatMod.LOGGER.warn("Failed to serve book image {}", id, error);
        }
    }

    private static void broadcast(MinecraftServer server, BookImagePayload payload) {
        for (ServerPlayer target : server.getPlayerList().getPlayers()) {
            if (ServerPlayNetworking.canSend(target, BookImagePayload.TYPE)) {
                ServerPlayNetworking.send(target, payload);
            }
        }
    }

    /**
     * An IOException from creating the directory goes to the caller's catch block, which logs it.
     */
    private static Path path(MinecraftServer server, String id) throws IOException {
        if (cacheDir == null) {
            cacheDir = server.getServerDirectory().resolve("config").resolve("photochat-book-cache");
        }

        Files.createDirectories(cacheDir);
        return cacheDir.resolve(id + ".img");
    }

    /**
     * String.matches tests the whole string, so only hex characters can reach resolve() and the
     * file name cannot hold path separators.
     */
    private static boolean validId(String id) {
        return id != null && id.matches("[a-f0-9]{64}");
    }
}
