/*
 * Moves one chunk of the file named by fileName over the photochat:video_file channel. Each chunk
 * is tagged with its index among chunkCount pieces and with the whole file's byte size, and its
 * data holds at most MAX_CHUNK_BYTES.
 */
package com.brareren.photochat.net;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record VideoFilePayload(String fileName,
                               int chunkIndex,
                               int chunkCount,
                               long totalBytes,
                               byte[] data) implements CustomPacketPayload {
    /**
     * Each chunk is capped at 524,288 bytes on decode. A 1,200,000-byte file therefore needs at
     * least three chunks, because two chunks hold only 1,048,576 bytes.
     */
    public static final int MAX_CHUNK_BYTES = 512 * 1024;

    public static final CustomPacketPayload.Type<VideoFilePayload> TYPE =
            new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("photochat", "video_file"));

    public static final StreamCodec<RegistryFriendlyByteBuf, VideoFilePayload> CODEC = StreamCodec.of(
            (buf, payload) -> {
                buf.writeUtf(payload.fileName, 96);
                buf.writeVarInt(payload.chunkIndex);
                buf.writeVarInt(payload.chunkCount);
                // The total size is sent as a var-long, so sizes beyond the int range still fit.
                buf.writeVarLong(payload.totalBytes);
                buf.writeByteArray(payload.data);
            },
            buf -> new VideoFilePayload(
                    buf.readUtf(96),
                    buf.readVarInt(),
                    buf.readVarInt(),
                    buf.readVarLong(),
                    buf.readByteArray(MAX_CHUNK_BYTES)
            )
    );

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
