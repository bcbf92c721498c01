/*
 * Sends only a text id over the photochat:book_image_request channel. The id has the same
 * 80-character limit that BookImagePayload uses, so any id that fits one payload fits the other.
 */
package com.brareren.photochat.net;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record BookImageRequestPayload(String id) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<BookImageRequestPayload> TYPE =
            new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("photochat", "book_image_request"));

    public static final StreamCodec<RegistryFriendlyByteBuf, BookImageRequestPayload> CODEC = StreamCodec.of(
            (buf, payload) -> buf.writeUtf(payload.id, 80),
            buf -> new BookImageRequestPayload(buf.readUtf(80))
    );

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
