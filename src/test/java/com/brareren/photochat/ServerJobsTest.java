/*
 * Runs the mod's server side in one process. A static block builds a server over a temporary
 * directory under target and runs the mod's initializer once. Before each test, the player list is
 * emptied and three players join: two declaring the mod's payload types and one declaring none.
 * send encodes a payload with the serverbound codec, hands it to the networking receiver and runs
 * the server's queued tasks. Each check afterwards then reads what every player was sent or told,
 * and what landed in the cache directories.
 */
package com.brareren.photochat;

import static java.util.Map.entry;
import static org.junit.jupiter.api.Assertions.*;

import com.brareren.photochat.client.ChatMediaCache;
import com.brareren.photochat.net.BookImagePayload;
import com.brareren.photochat.net.BookImageRequestPayload;
import com.brareren.photochat.net.ChatMediaPayload;
import com.brareren.photochat.net.ChatMediaRequestPayload;
import com.brareren.photochat.net.PhotoConfigPayload;
import com.brareren.photochat.net.PhotoPayload;
import com.brareren.photochat.net.VideoFilePayload;
import com.mojang.authlib.GameProfile;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The server jobs S1–S5 in-process: payloads pass the host's codecs both ways. */
class ServerJobsTest {
    /**
     * Largest data slice one video chunk carries. chunks() splits files by it, and the tests pick
     * sizes as multiples of it plus a remainder to force a short final chunk.
     */
    static final int MAX = VideoFilePayload.MAX_CHUNK_BYTES;
    /**
     * Channels the modded players declare. A player joined with an empty set gets chat notices
     * instead of these payloads.
     */
    static final Set<CustomPacketPayload.Type<?>> MODDED = Set.of(PhotoPayload.TYPE, VideoFilePayload.TYPE,
        ChatMediaPayload.TYPE, BookImagePayload.TYPE, PhotoConfigPayload.TYPE);
    static final Path DIR;
    static final MinecraftServer SERVER;

    static {
        try {
            // Every test writes its caches under this one directory. Cache files are named by the
            // SHA-256 of fresh random bytes, so tests do not collide.
            DIR = Files.createTempDirectory(Path.of("target"), "server");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        SERVER = new MinecraftServer(DIR);
        // The mod's initializer runs once, before any test sends a payload, so whatever it sets up
        // is shared by all tests.
        new PhotoChatMod().onInitialize();
    }

    /**
     * got collects every payload the server sent this player, and said holds the plain text of
     * every chat message it was told.
     */
    record Client(ServerPlayer player, List<CustomPacketPayload> got, List<String> said) {
    }

    Client alice, bob, steve;

    @BeforeEach
    void join() {
        // Players from the previous test are removed, so relays reach only the three fresh
        // clients, each with a new random UUID.
        SERVER.getPlayerList().getPlayers().clear();
        alice = join("Alice", MODDED);
        bob = join("Bob", MODDED);
        steve = join("Steve", Set.of());
    }

    static Client join(String name, Set<CustomPacketPayload.Type<?>> channels) {
        List<CustomPacketPayload> got = new ArrayList<>();
        List<String> said = new ArrayList<>();
        // The last two arguments are the player's outbound sinks: payloads go to got, and messages
        // are flattened with getString into said.
        ServerPlayer player = new ServerPlayer(new GameProfile(UUID.randomUUID(), name), channels, got::add,
            message -> said.add(message.getString()));
        SERVER.getPlayerList().add(player);
        return new Client(player, got, said);
    }

    static void send(Client from, CustomPacketPayload payload) {
        // The payload is round-tripped through the serverbound codec by transfer, so a field the
        // codec drops or rejects shows up here. runTasks then runs the queued work, so its effects
        // are visible when send returns.
        ServerPlayNetworking.receive(SERVER, from.player, PayloadTypeRegistry.serverboundPlay().transfer(payload));
        SERVER.runTasks();
    }

    /**
     * Resets what every client received or was told, so the next step checks only its own effects;
     * the players stay joined.
     */
    void clear() {
        for (Client client : List.of(alice, bob, steve)) {
            client.got.clear();
            client.said.clear();
        }
    }

    static byte[] bytes(int length) {
        byte[] bytes = new byte[length];
        ThreadLocalRandom.current().nextBytes(bytes);
        return bytes;
    }

    static String sha(byte[] bytes) throws IOException {
        return PhotoChatMediaCache.sha256(bytes);
    }

    static Path cached(String dir, String file) {
        return DIR.resolve("config").resolve(dir).resolve(file);
    }

    static PhotoPayload photo(byte[] image, String id, int width, int height) {
        // The payload carries its own sender UUID, sender name and a negative number. The photo
        // test expects the relay to carry the connection's player as sender and a durationMs of 0.
        return new PhotoPayload(UUID.randomUUID(), "Mallory", "image/png", width, height, image, false, -5, "cat.png", id);
    }

    static List<VideoFilePayload> chunks(String name, byte[] file) {
        // Ceiling division: 2*MAX+1000 bytes gives 3 chunks, the last holding 1000 bytes, and an
        // empty file gives no chunks.
        int count = (file.length + MAX - 1) / MAX;
        List<VideoFilePayload> chunks = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // Every chunk repeats the name, count and total length; only the index and the copied
            // slice differ.
            chunks.add(new VideoFilePayload(name, i, count, file.length,
                Arrays.copyOfRange(file, i * MAX, Math.min(file.length, (i + 1) * MAX))));
        }
        return chunks;
    }

    static void assertChunk(VideoFilePayload expected, CustomPacketPayload actual) {
        VideoFilePayload chunk = (VideoFilePayload) actual;
        // The header fields are compared as one list, so a mismatch prints all four at once. The
        // data is compared on its own because List.equals on byte arrays compares identity.
        assertEquals(List.of(expected.fileName(), expected.chunkIndex(), expected.chunkCount(), expected.totalBytes()),
            List.of(chunk.fileName(), chunk.chunkIndex(), chunk.chunkCount(), chunk.totalBytes()));
        assertArrayEquals(expected.data(), chunk.data());
    }

    @Test
    void photoIsStoredAndRelayedUnderTheConnectionsSender() throws Exception {
        byte[] image = bytes(3000);
        String id = sha(image);
        // Width 2048 sits on the accepted bound; the refusal test shows 2049 is rejected.
        send(alice, photo(image, id, 2048, 1));
        for (Client client : List.of(alice, bob)) {
            PhotoPayload got = (PhotoPayload) client.got.get(0);
            // Both modded players, the sender included, get exactly one photo attributed to the
            // connection's player rather than the sender named in the payload.
            assertEquals(List.of(1, alice.player.getUUID(), "Alice", id, 0),
                List.of(client.got.size(), got.senderId(), got.senderName(), got.mediaId(), got.durationMs()));
            assertArrayEquals(image, got.image());
        }
        assertTrue(steve.got.isEmpty());
        // steve lacks the channels, so instead of the photo he gets one chat notice naming the
        // real sender.
        assertEquals(List.of("§b[PhotoChat] §fAlice отправил фото. Установите PhotoChat, чтобы видеть картинки."), steve.said);
        assertArrayEquals(image, Files.readAllBytes(cached("photochat-chat-cache", id + ".img")));

        clear();
        // Same bytes again under an id the server already stores. The relay carries the resending
        // player's name and an empty image, and the client test shows an empty image is later
        // fetched by id.
        send(bob, photo(image, id, 2048, 1));
        PhotoPayload again = (PhotoPayload) alice.got.get(0);
        assertEquals("Bob", again.senderName());
        assertEquals(0, again.image().length);
    }

    @Test
    void videoChunksAreRelayedAndKeptOnlyWhenCompleteAndMatching() throws Exception {
        // 2*MAX+1000 bytes yield three chunks, and the .bin file must appear only after the last
        // one.
        byte[] video = bytes(2 * MAX + 1000);
        Path bin = cached("photochat-chat-cache", sha(video) + ".bin");
        List<VideoFilePayload> chunks = chunks("cache:" + sha(video), video);
        for (int i = 0; i < chunks.size(); i++) {
            assertFalse(Files.exists(bin));
            send(alice, chunks.get(i));
            // Each chunk is relayed to bob at once and echoed back to the sender, in upload order.
            assertEquals(i + 1, bob.got.size());
            assertChunk(chunks.get(i), bob.got.get(i));
            assertChunk(chunks.get(i), alice.got.get(i));
        }
        assertTrue(steve.got.isEmpty());
        assertArrayEquals(video, Files.readAllBytes(bin));

        String wrong = sha(bytes(8));
        // A cache: name whose hash does not match the bytes. MAX+10 bytes give two chunks, and
        // both are still relayed, but neither a finished nor a partial file is kept.
        chunks("cache:" + wrong, bytes(MAX + 10)).forEach(chunk -> send(alice, chunk));
        assertEquals(chunks.size() + 2, bob.got.size());
        assertFalse(Files.exists(cached("photochat-chat-cache", wrong + ".bin")));
        assertFalse(Files.exists(cached("photochat-chat-cache", wrong + ".part")));
    }

    @Test
    void cachedMediaIsServedOnRequest() throws Exception {
        byte[] image = bytes(2000);
        byte[] video = bytes(MAX + 7);
        String name = "cache:" + sha(video);
        // Fills the caches with one photo and one video, then clears, so only the request replies
        // are counted.
        send(alice, photo(image, sha(image), 10, 10));
        chunks(name, video).forEach(chunk -> send(alice, chunk));
        clear();

        // An empty name asks for a stored image by id, and the reply is one ChatMediaPayload with
        // the bytes.
        send(bob, new ChatMediaRequestPayload(sha(image), ""));
        ChatMediaPayload media = (ChatMediaPayload) bob.got.get(0);
        assertEquals(sha(image), media.id());
        assertArrayEquals(image, media.data());

        bob.got.clear();
        // With the cache: name, the stored video comes back chunked exactly like the upload (MAX+7
        // bytes give two chunks), and only to the requester.
        send(bob, new ChatMediaRequestPayload(sha(video), name));
        assertEquals(2, bob.got.size());
        for (int i = 0; i < 2; i++) assertChunk(chunks(name, video).get(i), bob.got.get(i));
        assertTrue(alice.got.isEmpty());
    }

    @Test
    void bookImageIsStoredAndSentToModdedPlayers() throws Exception {
        byte[] image = bytes(1500);
        send(alice, new BookImagePayload(sha(image), image));
        for (Client client : List.of(alice, bob)) {
            BookImagePayload got = (BookImagePayload) client.got.get(0);
            assertEquals(List.of(1, sha(image)), List.of(client.got.size(), got.id()));
            assertArrayEquals(image, got.image());
        }
        // Unlike a photo, a book image gives the vanilla player neither a payload nor a notice.
        assertTrue(steve.got.isEmpty() && steve.said.isEmpty());
        assertArrayEquals(image, Files.readAllBytes(cached("photochat-book-cache", sha(image) + ".img")));
    }

    @Test
    void bookImageIsServedOnRequest() throws Exception {
        byte[] image = bytes(1600);
        send(alice, new BookImagePayload(sha(image), image));
        clear();
        send(bob, new BookImageRequestPayload(sha(image)));
        BookImagePayload got = (BookImagePayload) bob.got.get(0);
        assertEquals(List.of(1, sha(image)), List.of(bob.got.size(), got.id()));
        assertArrayEquals(image, got.image());
        assertTrue(alice.got.isEmpty());
    }

    @Test
    void refusedPayloadsTellOnlyTheSenderAndReachNobody() throws Exception {
        byte[] image = bytes(100);
        String id = sha(image);
        String large = "§c[PhotoChat] Фото слишком большое.";
        String size = "§c[PhotoChat] Некорректный размер фото.";
        String chunk = "§c[PhotoChat] Некорректный чанк видео.";
        // Each case breaks one rule. Empty bytes and a non-hash id both get the text in large, and
        // a well-formed but mismatched hash gets its own text. A width or height of 0 or 2049 gets
        // size, while a blank name, a negative index, an index equal to the count, or empty data
        // gets chunk.
        Map<CustomPacketPayload, String> cases = Map.ofEntries(
            entry(photo(new byte[0], sha(new byte[0]), 8, 8), large),
            entry(photo(image, "cat", 8, 8), large),
            entry(photo(image, sha(bytes(9)), 8, 8), "§c[PhotoChat] Некорректный hash медиа."),
            entry(photo(image, id, 0, 8), size),
            entry(photo(image, id, 8, 0), size),
            entry(photo(image, id, 2049, 8), size),
            entry(photo(image, id, 8, 2049), size),
            entry(new VideoFilePayload(" ", 0, 1, 5, bytes(5)), chunk),
            entry(new VideoFilePayload("clip.mp4", -1, 1, 5, bytes(5)), chunk),
            entry(new VideoFilePayload("clip.mp4", 1, 1, 5, bytes(5)), chunk),
            entry(new VideoFilePayload("clip.mp4", 0, 1, 5, new byte[0]), chunk),
            entry(new BookImagePayload("../cat", image), "§c[PhotoChat] Некорректная картинка книги."));
        // Map.ofEntries has no fixed iteration order, so each case starts with clear() and stands
        // alone, and toString labels a failing payload.
        cases.forEach((payload, message) -> {
            clear();
            send(alice, payload);
            assertEquals(List.of(message), alice.said, payload::toString);
            assertTrue(bob.said.isEmpty() && steve.said.isEmpty(), payload::toString);
            assertTrue(alice.got.isEmpty() && bob.got.isEmpty() && steve.got.isEmpty(), payload::toString);
        });
    }

    @Test
    void cacheDropsChunksBreakingItsRulesAndRelaysOtherNamesAsTheyCome() throws Exception {
        String id = sha(bytes(9));
        long over = PhotoChatConfig.maxVideoBytes() + 1;
        // Two cache: chunks break its rules. The first claims a count of 2 for 100 bytes that fit
        // in one chunk. The second claims a total one byte over the configured video limit, with a
        // count derived by ceiling division. Neither is relayed, and no partial file is started.
        send(alice, new VideoFilePayload("cache:" + id, 0, 2, 100, bytes(100)));
        send(alice, new VideoFilePayload("cache:" + id, 0, (int) ((over + MAX - 1) / MAX), over, bytes(100)));
        assertTrue(bob.got.isEmpty());
        assertFalse(Files.exists(cached("photochat-chat-cache", id + ".part")));

        byte[] video = bytes(MAX + 3);
        List<VideoFilePayload> chunks = chunks("cache:" + sha(video), video);
        send(alice, chunks.get(0));
        // A second chunk 0 with different bytes is dropped: bob ends with two chunks, and the
        // stored file matches the first upload.
        send(alice, new VideoFilePayload(chunks.get(0).fileName(), 0, 2, video.length, bytes(MAX)));
        send(alice, chunks.get(1));
        assertEquals(2, bob.got.size());
        assertArrayEquals(video, Files.readAllBytes(cached("photochat-chat-cache", sha(video) + ".bin")));

        // A plain file name and a cache: name with an upper-case hash are not taken as cache
        // names, so a single five-byte chunk passes through unchanged.
        for (String name : List.of("clip.mp4", "cache:" + id.toUpperCase())) {
            bob.got.clear();
            VideoFilePayload plain = new VideoFilePayload(name, 0, 1, 5, bytes(5));
            send(alice, plain);
            assertEquals(1, bob.got.size());
            assertChunk(plain, bob.got.get(0));
        }
    }

    @Test
    void clientFetchesMissingBytesOncePerIdForEveryWaitingPhoto() throws IOException {
        byte[] image = bytes(300);
        String id = sha(image);
        send(alice, photo(image, id, 4, 3));
        // A client is connected to the server as the first player, so the replies to its requests
        // show up in alice.got.
        new Minecraft(DIR.toFile(), line -> { }, (signed, pages) -> { }).setConnection(new ClientPacketListener(SERVER, alice.player));
        clear();
        PhotoPayload empty = photo(new byte[0], id, 4, 3);
        // A photo with no bytes but a known id waits for a fetch, so await returns true for both
        // copies; the non-hash id is not awaited.
        assertTrue(ChatMediaCache.await(empty) && ChatMediaCache.await(empty));
        assertFalse(ChatMediaCache.await(photo(new byte[0], "nope", 4, 3)));
        SERVER.runTasks();
        // Two waiting copies of one id still lead to one reply.
        assertEquals(1, alice.got.size());
        List<PhotoPayload> shown = new ArrayList<>();
        // The reply releases both waiting photos through the callback, and the second one carries
        // the fetched bytes.
        ChatMediaCache.receive((ChatMediaPayload) alice.got.get(0), shown::add);
        assertEquals(2, shown.size());
        assertArrayEquals(image, shown.get(1).image());
        // Once answered, awaiting the same id again triggers a fresh request, so the reply count
        // reaches 2.
        ChatMediaCache.await(empty);
        SERVER.runTasks();
        assertEquals(2, alice.got.size());
    }
}
