package com.brareren.photochat.client;

import com.brareren.photochat.PhotoChatMediaCache;
import com.brareren.photochat.net.BookImagePayload;
import com.brareren.photochat.net.BookImageRequestPayload;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;

/**
 * Client-side book image bytes keyed by 64-hex id, the SHA-256 of the bytes, and ids already
 * requested from the server. A book page refers to an image as "pcache:" followed by its id.
 */
public final class BookImageCache {
	private static final String SOURCE_PREFIX = "pcache:";
	private static final Map<String, byte[]> IMAGES = new ConcurrentHashMap<>();
	private static final Set<String> REQUESTED = ConcurrentHashMap.newKeySet();

	private BookImageCache() {}

	public static CompletableFuture<String> upload(Path path) {
		CompletableFuture<String> result = new CompletableFuture<>();
		// Reading and hashing run off the client thread; the payload is sent back on it.
		CompletableFuture.runAsync(() -> {
			try {
				byte[] bytes = read(path);
				String id = PhotoChatMediaCache.sha256(bytes);
				IMAGES.put(id, bytes);
				Minecraft.getInstance().execute(() -> {
					if (ClientPlayNetworking.canSend(BookImagePayload.TYPE)) ClientPlayNetworking.send(new BookImagePayload(id, bytes));
				});
				result.complete(SOURCE_PREFIX + id);
			} catch (Exception error) {
				result.completeExceptionally(error);
			}
		});
		return result;
	}

	public static byte[] get(String id) {
		return validId(id) ? IMAGES.get(id) : null;
	}

	public static void request(String id) {
		// Only the first caller while the id is outstanding sends. receive clears the mark, and so
		// does a request that could not be sent.
		if (!validId(id) || IMAGES.containsKey(id) || !REQUESTED.add(id)) return;
		Minecraft.getInstance().execute(() -> {
			if (ClientPlayNetworking.canSend(BookImageRequestPayload.TYPE)) ClientPlayNetworking.send(new BookImageRequestPayload(id));
			else REQUESTED.remove(id);
		});
	}

	public static void receive(BookImagePayload payload) {
		IMAGES.put(payload.id(), payload.image());
		REQUESTED.remove(payload.id());
		// Drops the renderer's "Waiting for server cache" entry, so the next draw loads the bytes.
		BookImageRenderer.invalidate(SOURCE_PREFIX + payload.id());
	}

	private static byte[] read(Path path) throws IOException {
		// Reads one byte past the server's 4 MiB limit, so an over-size file is caught without
		// reading all of it.
		try (InputStream in = Files.newInputStream(path)) {
			byte[] bytes = in.readNBytes(BookImagePayload.MAX_BYTES + 1);
			if (bytes.length == 0 || bytes.length > BookImagePayload.MAX_BYTES) {
				throw new IOException("Картинка для книги пустая или больше 4 МБ.");
			}
			return bytes;
		}
	}

	private static boolean validId(String id) {
		return id != null && id.matches("[a-f0-9]{64}");
	}
}
