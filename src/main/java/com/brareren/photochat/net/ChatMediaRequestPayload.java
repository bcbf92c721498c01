/*
 * Requests media by id and file name over the photochat:chat_media_request channel, as two strings
 * capped at 80 and 96 characters.
 */
package com.brareren.photochat.net;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record ChatMediaRequestPayload(String id, String fileName) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<ChatMediaRequestPayload> TYPE =
            new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("photochat", "chat_media_request"));

    public static final StreamCodec<RegistryFriendlyByteBuf, ChatMediaRequestPayload> CODEC = StreamCodec.of(
            (buf, payload) -> {
                // The field order here must match the decoder below: id first, then file name. If
                // only one side were swapped, the name would be read into the id under the wrong
                // length cap.
                buf.writeUtf(payload.id, 80);
                buf.writeUtf(payload.fileName, 96);
            },
            buf -> new ChatMediaRequestPayload(buf.readUtf(80), buf.readUtf(96))
    );

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
