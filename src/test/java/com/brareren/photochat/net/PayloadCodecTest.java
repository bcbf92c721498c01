/*
 * Checks the network payload codecs by encoding each payload into a growable Netty-backed
 * RegistryFriendlyByteBuf and decoding it back. One test fills every string and byte array to its
 * limit and requires each field to come back unchanged, the encoded size to stay within a byte
 * cap, and the decode to consume every byte. The other two tests go one past a limit. An oversized
 * byte array must still encode but make decode throw IllegalArgumentException, while an overlong
 * string must throw IllegalArgumentException already on encode.
 */
package com.brareren.photochat.net;

import static org.junit.jupiter.api.Assertions.*;

import io.netty.buffer.Unpooled;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import org.junit.jupiter.api.Test;

class PayloadCodecTest {
    /**
     * The low half is negative, so comparing senderId after the round trip checks that both longs
     * keep their sign bits.
     */
    private static final UUID ID = new UUID(0x1234L, -5L);
    /**
     * Each string sits exactly at a write limit: overlongStringsThrowOnEncode adds one character
     * to each and expects encoding to fail.
     */
    private static final String N = "n".repeat(64), M = "g".repeat(32), F = "f".repeat(96), I = "i".repeat(80);

    private static PhotoPayload photo(String name, String mime, byte[] image, String file, String media) {
        // Dimensions, spoiler flag and duration are fixed, so cases differ only in the strings and
        // the image passed in.
        return new PhotoPayload(ID, name, mime, 1920, 1080, image, true, 123456, file, media);
    }

    private static <T> RegistryFriendlyByteBuf encode(StreamCodec<RegistryFriendlyByteBuf, T> codec, T value) {
        // An unpooled buffer grows on demand, so capacity never cuts an encoding short, and its
        // reader index starts at 0, making readableBytes the encoded length.
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer());
        codec.encode(buf, value);
        return buf;
    }

    private static <T> T fit(StreamCodec<RegistryFriendlyByteBuf, T> codec, T value, int cap) {
        RegistryFriendlyByteBuf buf = encode(codec, value);
        // The size is checked before decoding because decode consumes the bytes; the failure
        // message shows both numbers, e.g. "10486300 > 10486272".
        assertTrue(buf.readableBytes() <= cap, buf.readableBytes() + " > " + cap);
        T out = codec.decode(buf);
        // Zero leftover bytes proves decode read exactly what encode wrote; a field written but
        // never read would fail here.
        assertEquals(0, buf.readableBytes());
        return out;
    }

    @Test // payloads at every limit round-trip whole and fit the packet caps PhotoChatMod registers
    void payloadsAtLimitsRoundTripWithinPacketCaps() {
        byte[] image = new byte[PhotoPayload.MAX_BYTES];
        // A non-zero first byte makes a shifted or all-zero copy fail assertArrayEquals.
        image[0] = 1;
        PhotoPayload p = fit(PhotoPayload.CODEC, photo(N, M, image, F, I), 10486272);
        assertEquals(List.of(ID, N, M, 1920, 1080, true, 123456, F, I), List.of(p.senderId(), p.senderName(),
                p.mime(), p.width(), p.height(), p.spoiler(), p.durationMs(), p.fileName(), p.mediaId()));
        assertArrayEquals(image, p.image());
        assertArrayEquals(image, fit(ChatMediaPayload.CODEC, new ChatMediaPayload(I, image), 10486272).data());
        // Arrays.copyOf truncates or zero-pads to the other payload's maximum while keeping the
        // marker byte at index 0; the chunk below is built the same way.
        byte[] book = Arrays.copyOf(image, BookImagePayload.MAX_BYTES);
        assertArrayEquals(book, fit(BookImagePayload.CODEC, new BookImagePayload(I, book), 4194816).image());
        byte[] chunk = Arrays.copyOf(image, VideoFilePayload.MAX_CHUNK_BYTES);
        // 5_000_000_000 is above Integer.MAX_VALUE (2147483647), so it only survives if totalBytes
        // travels as a long.
        VideoFilePayload v = fit(VideoFilePayload.CODEC, new VideoFilePayload(F, 7, 9, 5_000_000_000L, chunk), 524800);
        assertEquals(List.of(F, 7, 9, 5_000_000_000L), List.of(v.fileName(), v.chunkIndex(), v.chunkCount(), v.totalBytes()));
        assertArrayEquals(chunk, v.data());
        ChatMediaRequestPayload r = fit(ChatMediaRequestPayload.CODEC, new ChatMediaRequestPayload(I, F), 32767);
        assertEquals(List.of(I, F), List.of(r.id(), r.fileName()));
        assertEquals(I, fit(BookImageRequestPayload.CODEC, new BookImageRequestPayload(I), 32767).id());
        // 2048L << 20 is 2^31 = 2147483648, one above the int range; -1 checks that a negative
        // limit also round-trips.
        for (long limit : new long[]{2048L << 20, -1L})
            assertEquals(limit, fit(PhotoConfigPayload.CODEC, new PhotoConfigPayload(limit), 1048576).maxVideoBytes());
    }

    @Test // byte arrays one past their MAX encode, but the receiver's read throws
    void oversizedArraysEncodeButFailDecode() {
        // One byte over the photo maximum; the copies below resize it to one over each other
        // payload's own maximum.
        byte[] big = new byte[PhotoPayload.MAX_BYTES + 1];
        assertDecodeFails(PhotoPayload.CODEC, photo(N, M, big, F, I));
        assertDecodeFails(ChatMediaPayload.CODEC, new ChatMediaPayload(I, big));
        assertDecodeFails(BookImagePayload.CODEC, new BookImagePayload(I, Arrays.copyOf(big, BookImagePayload.MAX_BYTES + 1)));
        assertDecodeFails(VideoFilePayload.CODEC,
                new VideoFilePayload(F, 0, 1, 1, Arrays.copyOf(big, VideoFilePayload.MAX_CHUNK_BYTES + 1)));
    }

    @Test // a string one past its write limit throws on encode
    void overlongStringsThrowOnEncode() {
        // A one-byte image keeps the payload tiny, so only the lengthened string can make encoding
        // fail.
        byte[] img = new byte[1];
        assertEncodeFails(PhotoPayload.CODEC, photo(N + "n", M, img, F, I));
        assertEncodeFails(PhotoPayload.CODEC, photo(N, M + "g", img, F, I));
        assertEncodeFails(PhotoPayload.CODEC, photo(N, M, img, F + "f", I));
        assertEncodeFails(PhotoPayload.CODEC, photo(N, M, img, F, I + "i"));
        assertEncodeFails(ChatMediaPayload.CODEC, new ChatMediaPayload(I + "i", img));
        assertEncodeFails(BookImagePayload.CODEC, new BookImagePayload(I + "i", img));
        assertEncodeFails(BookImageRequestPayload.CODEC, new BookImageRequestPayload(I + "i"));
        assertEncodeFails(ChatMediaRequestPayload.CODEC, new ChatMediaRequestPayload(I + "i", F));
        assertEncodeFails(ChatMediaRequestPayload.CODEC, new ChatMediaRequestPayload(I, F + "f"));
        assertEncodeFails(VideoFilePayload.CODEC, new VideoFilePayload(F + "f", 0, 1, 1, img));
    }

    private static <T> void assertDecodeFails(StreamCodec<RegistryFriendlyByteBuf, T> codec, T value) {
        // Encoding sits outside assertThrows, so an encode failure breaks the test instead of
        // passing it; only the decode must throw.
        RegistryFriendlyByteBuf buf = encode(codec, value);
        assertThrows(IllegalArgumentException.class, () -> codec.decode(buf));
    }

    private static <T> void assertEncodeFails(StreamCodec<RegistryFriendlyByteBuf, T> c, T value) {
        // Encoding runs inside the lambda, so the IllegalArgumentException has to come from the
        // encode step itself.
        assertThrows(IllegalArgumentException.class, () -> encode(c, value));
    }
}
