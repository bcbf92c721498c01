/*
 * Pairs a text id with a media byte array on the photochat:chat_media channel. The codec writes
 * the id and then the length-prefixed bytes, and reads them back in that order.
 */
package com.brareren.photochat.net;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record ChatMediaPayload(String id, byte[] data) implements CustomPacketPayload {
    /**
     * The reader-side cap is 10,485,760 bytes, which is larger than the 4,194,304-byte book image
     * cap. An incoming array over this cap fails to decode.
     */
    public static final int MAX_BYTES = 10 * 1024 * 1024;

    public static final CustomPacketPayload.Type<ChatMediaPayload> TYPE =
            new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("photochat", "chat_media"));

    public static final StreamCodec<RegistryFriendlyByteBuf, ChatMediaPayload> CODEC = StreamCodec.of(
            (buf, payload) -> {
                buf.writeUtf(payload.id, 80);
                buf.writeByteArray(payload.data);
            },
            buf -> new ChatMediaPayload(buf.readUtf(80), buf.readByteArray(MAX_BYTES))
    );

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
