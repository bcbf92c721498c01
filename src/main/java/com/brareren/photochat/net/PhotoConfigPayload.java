/*
 * Sends a single size limit, maxVideoBytes, on the photochat:config channel as a variable-length
 * long.
 */
package com.brareren.photochat.net;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record PhotoConfigPayload(long maxVideoBytes) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<PhotoConfigPayload> TYPE =
            new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("photochat", "config"));

    public static final StreamCodec<RegistryFriendlyByteBuf, PhotoConfigPayload> CODEC = StreamCodec.of(
            (buf, payload) -> buf.writeVarLong(payload.maxVideoBytes),
            buf -> new PhotoConfigPayload(buf.readVarLong())
    );

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
