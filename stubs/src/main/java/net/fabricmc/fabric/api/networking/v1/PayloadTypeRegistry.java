// Stand-in for Fabric API's PayloadTypeRegistry: codecs and packet caps per direction.
package net.fabricmc.fabric.api.networking.v1;

import io.netty.buffer.Unpooled;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public final class PayloadTypeRegistry<B extends RegistryFriendlyByteBuf> {
    /**
     * Fabric also keeps registries for the configuration phase; only the two play-phase ones exist
     * here.
     */
    private static final PayloadTypeRegistry<RegistryFriendlyByteBuf> SERVERBOUND = new PayloadTypeRegistry<>(32767);
    private static final PayloadTypeRegistry<RegistryFriendlyByteBuf> CLIENTBOUND = new PayloadTypeRegistry<>(1048576);

    private final int defaultCap;
    private final Map<CustomPacketPayload.Type<?>, Entry> entries = new ConcurrentHashMap<>();

    private PayloadTypeRegistry(int defaultCap) {
        this.defaultCap = defaultCap;
    }

    public static PayloadTypeRegistry<RegistryFriendlyByteBuf> serverboundPlay() {
        return SERVERBOUND;
    }

    public static PayloadTypeRegistry<RegistryFriendlyByteBuf> clientboundPlay() {
        return CLIENTBOUND;
    }

    public <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type, StreamCodec<? super B, T> codec) {
        registerLarge(type, codec, defaultCap);
    }

    public <T extends CustomPacketPayload> void registerLarge(CustomPacketPayload.Type<T> type, StreamCodec<? super B, T> codec, int maxPacketSize) {
        if (entries.putIfAbsent(type, new Entry(codec, maxPacketSize)) != null) {
            throw new IllegalArgumentException("Packet type " + type.id() + " is already registered!");
        }
    }

    /** Host side: encodes the payload, checks its cap, and decodes it as the other side reads it. */
    @SuppressWarnings("unchecked")
    public CustomPacketPayload transfer(CustomPacketPayload payload) {
        Entry entry = entries.get(payload.type());
        if (entry == null) {
            throw new IllegalArgumentException("Payload " + payload.type().id() + " is not registered for this direction");
        }
        StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload> codec = (StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload>) entry.codec;
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer());
        codec.encode(buf, payload);
        if (buf.readableBytes() > entry.maxPacketSize) {
            throw new IllegalArgumentException("Payload " + payload.type().id() + " may not be larger than " + entry.maxPacketSize + " bytes");
        }
        return codec.decode(buf);
    }

    private record Entry(StreamCodec<?, ?> codec, int maxPacketSize) {
    }
}
