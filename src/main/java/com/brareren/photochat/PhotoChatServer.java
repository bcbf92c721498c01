/*
 * Validates photos and video chunks that a player sends and relays them to every player online.
 * handlePhoto rejects a payload whose byte count, id, dimensions or content hash fails a check,
 * and reports the reason to the sender only. It stores the image in the server media cache under
 * its id, then rebroadcasts it with the sender's identity filled in from the server. Players
 * without the mod get a text notice instead. handleVideoFile checks the chunk's bounds and passes
 * it to the media cache, and it rebroadcasts the raw chunk only when the cache did not take it.
 */
package com.brareren.photochat;

import com.brareren.photochat.net.PhotoPayload;
import com.brareren.photochat.net.VideoFilePayload;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public final class PhotoChatServer {
	private PhotoChatServer() {}

	public static void handlePhoto(PhotoPayload payload, ServerPlayNetworking.Context context) {
		ServerPlayer sender = context.player();
		if (payload.image().length == 0 || payload.image().length > PhotoPayload.MAX_BYTES || !validId(payload.mediaId())) {
			sender.sendSystemMessage(Component.literal("§c[PhotoChat] Фото слишком большое."));
			return;
		}
		try {
			// The id must equal the SHA-256 hex digest of the bytes, so an id in the cache names
			// exactly these bytes and clients can later ask for the image by id alone.
			if (!payload.mediaId().equals(PhotoChatMediaCache.sha256(payload.image()))) {
				sender.sendSystemMessage(Component.literal("§c[PhotoChat] Некорректный hash медиа."));
				return;
			}
		} catch (Exception e) {
			sender.sendSystemMessage(Component.literal("§c[PhotoChat] Не удалось проверить hash медиа."));
			return;
		}
		if (payload.width() <= 0 || payload.height() <= 0 || payload.width() > 2048 || payload.height() > 2048) {
			sender.sendSystemMessage(Component.literal("§c[PhotoChat] Некорректный размер фото."));
			return;
		}

		// This is checked before storing. When the id was already cached, the relayed payload
		// carries an empty image, and receivers fetch the bytes by id. A first upload is relayed
		// with its full bytes.
		boolean imageCached = PhotoChatMediaCache.hasImage(context.server(), payload.mediaId());
		try {
			if (!imageCached) PhotoChatMediaCache.storeImage(context.server(), payload.mediaId(), payload.image());
		} catch (Exception e) {
			// A cache failure is only logged. imageCached is still false, so the broadcast goes
			// ahead with the full bytes.
			PhotoChatMod.LOGGER.warn("Failed to cache chat media {}", payload.mediaId(), e);
		}
		// The sender UUID and name come from the server's player object, not from the payload.
		// durationMs is clamped, so -5 becomes 0.
		PhotoPayload outgoing = new PhotoPayload(
			sender.getUUID(), sender.getGameProfile().name(), payload.mime(), payload.width(), payload.height(),
			imageCached ? new byte[0] : payload.image(), payload.spoiler(), Math.max(0, payload.durationMs()),
			payload.fileName(), payload.mediaId()
		);
		// The list includes the sender, so the sender also receives the relayed photo.
		for (ServerPlayer target : context.server().getPlayerList().getPlayers()) {
			if (ServerPlayNetworking.canSend(target, PhotoPayload.TYPE)) {
				ServerPlayNetworking.send(target, outgoing);
			} else {
				target.sendSystemMessage(Component.literal("§b[PhotoChat] §f" + outgoing.senderName()
					+ " отправил фото. Установите PhotoChat, чтобы видеть картинки."));
			}
		}
	}

	public static void handleVideoFile(VideoFilePayload payload, ServerPlayNetworking.Context context) {
		ServerPlayer sender = context.player();
		// chunkIndex must lie in [0, chunkCount). With chunkCount 3, only indexes 0, 1 and 2 pass.
		if (payload.fileName().isBlank() || payload.chunkIndex() < 0 || payload.chunkCount() <= 0
			|| payload.chunkIndex() >= payload.chunkCount() || payload.totalBytes() <= 0 || payload.data().length == 0
			|| payload.data().length > VideoFilePayload.MAX_CHUNK_BYTES) {
			sender.sendSystemMessage(Component.literal("§c[PhotoChat] Некорректный чанк видео."));
			return;
		}
		boolean cachedVideo = false;
		try {
			cachedVideo = PhotoChatMediaCache.handleVideoFile(payload, context);
		} catch (Exception e) {
			PhotoChatMod.LOGGER.warn("Failed to cache chat video {}", payload.fileName(), e);
		}
		// If the cache call throws, cachedVideo stays false and the chunk falls back to a plain
		// rebroadcast.
		if (cachedVideo) return;
		for (ServerPlayer target : context.server().getPlayerList().getPlayers()) {
			if (ServerPlayNetworking.canSend(target, VideoFilePayload.TYPE)) ServerPlayNetworking.send(target, payload);
		}
	}

	private static boolean validId(String id) {
		// The id must be exactly 64 lowercase hex characters, the form of a SHA-256 hex digest.
		// Uppercase hex is rejected.
		return id != null && id.matches("[a-f0-9]{64}");
	}
}
