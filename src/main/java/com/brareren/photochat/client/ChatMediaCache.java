/*
 * Client-side store of image bytes keyed by 64-character hex ids, plus bookkeeping for media
 * requested from the server. A photo that arrives without bytes is parked through await, which
 * sends at most one request per id while the request is open. When receive gets the bytes, it
 * stores them, clears the request mark and hands every parked photo, rebuilt with the bytes, to
 * the caller's receiver. Video requests are deduplicated by the id parsed from a cache file name.
 * All state is held in concurrent static collections.
 */
package com.brareren.photochat.client;

import com.brareren.photochat.net.ChatMediaPayload;
import com.brareren.photochat.net.ChatMediaRequestPayload;
import com.brareren.photochat.net.PhotoPayload;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;

public final class ChatMediaCache {
	private static final Map<String, byte[]> IMAGES = new ConcurrentHashMap<>();
	private static final Map<String, List<PhotoPayload>> PENDING = new ConcurrentHashMap<>();
	private static final Set<String> REQUESTED_IMAGES = ConcurrentHashMap.newKeySet();
	private static final Set<String> REQUESTED_VIDEOS = ConcurrentHashMap.newKeySet();

	private ChatMediaCache() {}

	public static void put(String id, byte[] data) {
		// An invalid id or empty data is silently ignored.
		if (validId(id) && data.length > 0) IMAGES.put(id, data);
	}

	public static byte[] get(String id) {
		return validId(id) ? IMAGES.get(id) : null;
	}

	public static boolean await(PhotoPayload payload) {
		if (!validId(payload.mediaId())) return false;
		// compute appends atomically per id, so several photos waiting on the same id collect in
		// one list.
		PENDING.compute(payload.mediaId(), (id, pending) -> {
			List<PhotoPayload> result = pending == null ? new ArrayList<>() : pending;
			result.add(payload);
			return result;
		});
		// add returns false when the id is already marked, so only the first await for an id sends
		// a request. The mark is set even if sending is not possible.
		if (REQUESTED_IMAGES.add(payload.mediaId()) && ClientPlayNetworking.canSend(ChatMediaRequestPayload.TYPE)) {
			// The empty file name marks an image request. requestVideo passes the file name
			// instead.
			ClientPlayNetworking.send(new ChatMediaRequestPayload(payload.mediaId(), ""));
		}
		return true;
	}

	public static void receive(ChatMediaPayload payload, Consumer<PhotoPayload> receiver) {
		put(payload.id(), payload.data());
		// Clearing the mark lets a later await for this id send a new request.
		REQUESTED_IMAGES.remove(payload.id());
		List<PhotoPayload> pending = PENDING.remove(payload.id());
		// Bytes that nobody waited for are still kept by the put above.
		if (pending == null) return;
		for (PhotoPayload waiting : pending) receiver.accept(withImage(waiting, payload.data()));
	}

	public static PhotoPayload withImage(PhotoPayload payload, byte[] data) {
		return new PhotoPayload(payload.senderId(), payload.senderName(), payload.mime(), payload.width(), payload.height(),
			data, payload.spoiler(), payload.durationMs(), payload.fileName(), payload.mediaId());
	}

	public static void requestVideo(String fileName) {
		String id = videoId(fileName);
		// Video ids are only ever added to this set, so each id is requested at most once.
		if (id == null || !REQUESTED_VIDEOS.add(id)) return;
		if (ClientPlayNetworking.canSend(ChatMediaRequestPayload.TYPE)) {
			ClientPlayNetworking.send(new ChatMediaRequestPayload(id, fileName));
		}
	}

	public static String videoId(String fileName) {
		// "cache:" is 6 characters and the id fills indexes 6 to 69, so at least 70 characters are
		// needed. Example: "cache:" plus 64 hex characters plus ".mp4" yields the hex part, and
		// the suffix is ignored.
		if (fileName == null || !fileName.startsWith("cache:") || fileName.length() < 70) return null;
		String id = fileName.substring(6, 70);
		return validId(id) ? id : null;
	}

	private static boolean validId(String id) {
		return id != null && id.matches("[a-f0-9]{64}");
	}
}
