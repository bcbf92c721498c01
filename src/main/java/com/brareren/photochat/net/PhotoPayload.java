/*
 * Carries one shared media item over the photochat:photo channel, along with its sender, MIME
 * type, pixel size, spoiler flag, duration in milliseconds, file name and media id. The encoder
 * and decoder walk the ten record components in declaration order. Adding or moving a field means
 * changing the write lambda, the read lambda and the constructor call together.
 */
package com.brareren.photochat.net;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record PhotoPayload(UUID senderId, String senderName, String mime, int width, int height,
                           byte[] image, boolean spoiler, int durationMs, String fileName, String mediaId) implements CustomPacketPayload {
    /**
     * The decoder rejects image arrays longer than 10,485,760 bytes.
     */
    public static final int MAX_BYTES = 10 * 1024 * 1024;

    public static final CustomPacketPayload.Type<PhotoPayload> TYPE =
            new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("photochat", "photo"));

    public static final StreamCodec<RegistryFriendlyByteBuf, PhotoPayload> CODEC = StreamCodec.of(
            (buf, payload) -> {
                buf.writeUUID(payload.senderId);
                buf.writeUtf(payload.senderName, 64);
                buf.writeUtf(payload.mime, 32);
                // Width, height and duration are sent as var-ints. A value under 128 takes one
                // byte and 1920 takes two, but any negative value takes five.
                buf.writeVarInt(payload.width);
                buf.writeVarInt(payload.height);
                buf.writeByteArray(payload.image);
                buf.writeBoolean(payload.spoiler);
                buf.writeVarInt(payload.durationMs);
                buf.writeUtf(payload.fileName, 96);
                buf.writeUtf(payload.mediaId, 80);
            },
            buf -> new PhotoPayload(
                    buf.readUUID(),
                    buf.readUtf(64),
                    buf.readUtf(32),
                    buf.readVarInt(),
                    buf.readVarInt(),
                    buf.readByteArray(MAX_BYTES),
                    buf.readBoolean(),
                    buf.readVarInt(),
                    buf.readUtf(96),
                    buf.readUtf(80)
            )
    );

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
