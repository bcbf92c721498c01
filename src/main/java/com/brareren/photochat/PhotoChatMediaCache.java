/*
 * Keeps a server-side disk cache of chat media keyed by 64-character SHA-256 hex ids. Images are
 * stored whole as .img files. Videos arrive in chunks that are written into a .part file, and
 * INCOMING_VIDEOS tracks each upload in progress. When the last chunk arrives, the file is hashed
 * and moved to .bin only if the hash equals its id. handleRequest answers a client's request by
 * sending a cached image in one payload, or by streaming a stored video back in chunks of
 * MAX_CHUNK_BYTES. All files live under cacheDir, which is fixed by the first server seen.
 */
package com.brareren.photochat;

import com.brareren.photochat.net.ChatMediaPayload;
import com.brareren.photochat.net.ChatMediaRequestPayload;
import com.brareren.photochat.net.PhotoPayload;
import com.brareren.photochat.net.VideoFilePayload;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class PhotoChatMediaCache {
    /**
     * Uploads in progress, keyed by id; an entry is removed once all of its chunks have arrived,
     * whether or not the hash check passes.
     */
    private static final Map<String, IncomingVideo> INCOMING_VIDEOS = new ConcurrentHashMap<>();
    private static Path cacheDir;

    private PhotoChatMediaCache() {
    }

    public static boolean hasImage(MinecraftServer server, String id) {
        return validId(id) && Files.isRegularFile(imagePath(server, id));
    }

    /**
     * Invalid input is dropped without an error, and an existing file for the id is never
     * overwritten.
     */
    public static void storeImage(MinecraftServer server, String id, byte[] bytes) throws IOException {
        if (!validId(id) || bytes.length == 0 || bytes.length > PhotoPayload.MAX_BYTES) {
            return;
        }

        Path path = imagePath(server, id);
        if (!Files.exists(path)) {
            Files.write(path, bytes);
        }
    }

    /**
     * Returns null for a bad id, a missing file, or a file that is empty or larger than
     * ChatMediaPayload.MAX_BYTES.
     */
    public static byte[] image(MinecraftServer server, String id) throws IOException {
        if (!validId(id)) {
            return null;
        }

        Path path = imagePath(server, id);
        if (!Files.isRegularFile(path)) {
            return null;
        }

        byte[] bytes = Files.readAllBytes(path);
        return bytes.length > 0 && bytes.length <= ChatMediaPayload.MAX_BYTES ? bytes : null;
    }

    /**
     * A blank fileName asks for an image; otherwise the request is for a video, and its fileName
     * is echoed back in every chunk sent.
     */
    public static void handleRequest(ChatMediaRequestPayload payload, ServerPlayNetworking.Context context) {
        if (!validId(payload.id())) {
            return;
        }

        try {
            if (payload.fileName().isBlank()) {
                byte[] bytes = image(context.server(), payload.id());
                if (bytes != null && ServerPlayNetworking.canSend(context.player(), ChatMediaPayload.TYPE)) {
                    ServerPlayNetworking.send(context.player(), new ChatMediaPayload(payload.id(), bytes));
                }
                return;
            }

            sendVideo(context.server(), context.player(), payload.id(), payload.fileName());
        } catch (IOException error) {
            // Only I/O errors are caught here; the RuntimeException that cacheDir() throws passes
            // through.
            PhotoChatMod.LOGGER.warn("Failed to serve cached chat media {}", payload.id(), error);
        }
    }

    /**
     * Returns false for file names that are not cache names and after a chunk has been written.
     * Returns true when the video is already stored or the chunk is dropped as invalid, mismatched
     * or duplicate.
     */
    public static boolean handleVideoFile(VideoFilePayload payload, ServerPlayNetworking.Context context) throws IOException {
        String id = videoId(payload.fileName());
        if (id == null) {
            return false;
        }

        Path stored = videoPath(context.server(), id);
        if (Files.isRegularFile(stored)) {
            return true;
        }

        long totalBytes = payload.totalBytes();
        int chunkCount = payload.chunkCount();
        int chunkIndex = payload.chunkIndex();
        byte[] data = payload.data();
        // chunkCount must equal totalBytes divided by the chunk size, rounded up, and the chunk
        // must fit inside totalBytes. With chunk size C and totalBytes = 2C + 1, chunkCount must
        // be 3, and chunk 2 may carry at most 1 byte. The cast to long keeps index × C from
        // overflowing.
        if (totalBytes <= 0L
            || totalBytes > PhotoChatConfig.maxVideoBytes()
            || chunkCount != (totalBytes + VideoFilePayload.MAX_CHUNK_BYTES - 1L) / VideoFilePayload.MAX_CHUNK_BYTES
            || chunkIndex < 0
            || chunkIndex >= chunkCount
            || data == null
            || data.length > VideoFilePayload.MAX_CHUNK_BYTES
            || (long) chunkIndex * VideoFilePayload.MAX_CHUNK_BYTES + data.length > totalBytes) {
            return true;
        }

        // The first valid chunk for an id fixes the file name, chunk count and total size that
        // later chunks must match.
        IncomingVideo incoming = INCOMING_VIDEOS.computeIfAbsent(
            id,
            ignored -> new IncomingVideo(payload.fileName(), payload.chunkCount(), payload.totalBytes(), tempVideoPath(context.server(), id))
        );

        if (incoming.chunkCount != payload.chunkCount() || incoming.totalBytes != payload.totalBytes() || !incoming.fileName.equals(payload.fileName())) {
            return true;
        }

        // A chunk that was already received is dropped without writing it again.
        if (incoming.received.get(payload.chunkIndex())) {
            return true;
        }

        // Opens the file without truncating it, so earlier chunks stay in place and chunks may
        // arrive in any order, each written at index × MAX_CHUNK_BYTES.
        try (SeekableByteChannel out = Files.newByteChannel(incoming.path, StandardOpenOption.CREATE, StandardOpenOption.WRITE)) {
            out.position((long) payload.chunkIndex() * VideoFilePayload.MAX_CHUNK_BYTES);
            out.write(ByteBuffer.wrap(payload.data()));
        }

        incoming.received.set(payload.chunkIndex());
        // Once every chunk is in, keep the file only if its hash matches the id
        if (incoming.received.cardinality() == incoming.chunkCount) {
            // Hashes the whole .part file. On a mismatch the file is deleted, and removing the map
            // entry lets a new upload of the same id start fresh.
            if (id.equals(sha256(incoming.path))) {
                Files.move(incoming.path, stored, StandardCopyOption.REPLACE_EXISTING);
            } else {
                Files.deleteIfExists(incoming.path);
            }
            INCOMING_VIDEOS.remove(id);
        }

        return false;
    }

    // Cached video names are "cache:" followed by the 64-character hex id
    public static String videoId(String fileName) {
        // Needs "cache:" followed by at least 64 characters. Only characters 6 to 69 are taken as
        // the id, so for "cache:" + 64 hex characters + ".mp4" the id is just the 64 hex
        // characters.
        if (fileName == null || !fileName.startsWith("cache:") || fileName.length() < 70) {
            return null;
        }

        String id = fileName.substring(6, 70);
        return validId(id) ? id : null;
    }

    /**
     * HexFormat.of() gives lowercase hex, so the 64-character result has the same form validId
     * accepts.
     */
    public static String sha256(byte[] bytes) throws IOException {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            return HexFormat.of().formatHex(digest.digest(bytes));
        } catch (Exception error) {
            throw new IOException("SHA-256 unavailable.", error);
        }
    }

    /**
     * Uses the same rounded-up chunk count as the upload check. Each readNBytes call fills the
     * buffer unless end of file is reached, so every chunk is full size except possibly the last.
     * The loop stops early if the file turns out shorter than its size said.
     */
    private static void sendVideo(MinecraftServer server, ServerPlayer target, String id, String fileName) throws IOException {
        Path path = videoPath(server, id);
        if (!Files.isRegularFile(path) || !ServerPlayNetworking.canSend(target, VideoFilePayload.TYPE)) {
            return;
        }

        try (InputStream in = Files.newInputStream(path)) {
            long totalBytes = Files.size(path);
            int chunkCount = (int) ((totalBytes + VideoFilePayload.MAX_CHUNK_BYTES - 1L) / VideoFilePayload.MAX_CHUNK_BYTES);
            byte[] buffer = new byte[VideoFilePayload.MAX_CHUNK_BYTES];
            for (int index = 0; index < chunkCount; index++) {
                int read = in.readNBytes(buffer, 0, buffer.length);
                if (read <= 0) {
                    return;
                }

                // The buffer is reused on each pass, so each payload gets its own copy of exactly
                // the bytes read.
                byte[] data = Arrays.copyOf(buffer, read);
                ServerPlayNetworking.send(target, new VideoFilePayload(fileName, index, chunkCount, totalBytes, data));
            }
        }
    }

    /**
     * Hashes in 8 KiB blocks, so a large video is never held in memory in full; the loop ends when
     * read returns -1.
     */
    public static String sha256(Path path) throws IOException {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (InputStream in = Files.newInputStream(path)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) >= 0) {
                    if (read > 0) {
                        digest.update(buffer, 0, read);
                    }
                }
            }
            return HexFormat.of().formatHex(digest.digest());
        } catch (Exception error) {
            throw new IOException("SHA-256 unavailable.", error);
        }
    }

    private static Path imagePath(MinecraftServer server, String id) {
        return cacheDir(server).resolve(id + ".img");
    }

    private static Path videoPath(MinecraftServer server, String id) {
        return cacheDir(server).resolve(id + ".bin");
    }

    private static Path tempVideoPath(MinecraftServer server, String id) {
        return cacheDir(server).resolve(id + ".part");
    }

    /**
     * Wraps a failure to create the directory in a RuntimeException so the path helpers need not
     * declare IOException.
     */
    private static Path cacheDir(MinecraftServer server) {
        try {
            if (cacheDir == null) {
                cacheDir = server.getServerDirectory().resolve("config").resolve("photochat-chat-cache");
            }
            Files.createDirectories(cacheDir);
            return cacheDir;
        } catch (IOException error) {
            throw new RuntimeException(error);
        }
    }

    private static boolean validId(String id) {
        return id != null && id.matches("[a-f0-9]{64}");
    }

    /**
     * State for one upload; received has one bit per chunk index, and the upload is complete when
     * the number of set bits equals chunkCount.
     */
    private static final class IncomingVideo {
        final String fileName;
        final int chunkCount;
        final long totalBytes;
        final Path path;
        final BitSet received = new BitSet();

        IncomingVideo(String fileName, int chunkCount, long totalBytes, Path path) {
            this.fileName = fileName;
            this.chunkCount = chunkCount;
            this.totalBytes = totalBytes;
            this.path = path;
        }
    }
}
