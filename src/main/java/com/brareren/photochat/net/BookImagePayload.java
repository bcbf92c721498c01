/*
 * Carries one image as raw bytes, tagged with a text id, over the photochat:book_image channel.
 * The codec writes the id and then the byte array, and reads them back in the same order.
 */
package com.brareren.photochat.net;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record BookImagePayload(String id, byte[] image) implements CustomPacketPayload {
    /**
     * The decode cap is 4,194,304 bytes (4 × 1024 × 1024). An incoming array longer than this
     * makes the read throw.
     */
    public static final int MAX_BYTES = 4 * 1024 * 1024;

    public static final CustomPacketPayload.Type<BookImagePayload> TYPE =
            new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("photochat", "book_image"));

    public static final StreamCodec<RegistryFriendlyByteBuf, BookImagePayload> CODEC = StreamCodec.of(
            (buf, payload) -> {
                buf.writeUtf(payload.id, 80);
                buf.writeByteArray(payload.image);
            },
            buf -> new BookImagePayload(buf.readUtf(80), buf.readByteArray(MAX_BYTES))
    );

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
