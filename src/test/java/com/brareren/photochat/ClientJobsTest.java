/*
 * Runs the client jobs end to end. Each test scripts a game session through TestMedia.play or
 * Launcher.run, then checks the printed lines, the saved config, book pages, cached files and
 * screenshots. A PNG, a GIF, a video and a local HTTP server are made once for the class and
 * shared; each test gets its own run directory. Pixel helpers compare whole screenshots or sample
 * one RGB value. answerPicker writes the path a file picker should return before a script opens
 * one.
 */
package com.brareren.photochat;

import static com.brareren.photochat.TestMedia.play;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brareren.photochat.client.BookImageRenderer;
import com.brareren.photochat.client.PhotoSender;
import com.brareren.photochat.net.VideoFilePayload;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.function.IntFunction;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import net.fabricmc.loader.standin.Launcher;
import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The client jobs, driven through the stand-in game as a player would. */
class ClientJobsTest {
    /**
     * Static, so the media is created once in makeMedia and shared by every test.
     */
    @TempDir
    static Path media;
    /**
     * A fresh directory per test, used as the game's run directory; its config folder and
     * screenshots land here.
     */
    @TempDir
    Path run;
    static Path png;
    static Path gif;
    static Path video;
    static HttpServer http;
    static String url;

    @BeforeAll
    static void makeMedia() throws Exception {
        png = TestMedia.png(media, "a.png", 400, 300);
        gif = TestMedia.gif(media, "a.gif", 64, 48);
        video = TestMedia.video(media, "v.mp4", 2);
        // Binding port 0 lets the system choose a free port, which url reads back after start.
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every path is answered with the PNG's bytes and status 200, so any link to this server
        // downloads as a photo.
        http.createContext("/", exchange -> {
            byte[] body = Files.readAllBytes(png);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        http.start();
        url = "http://127.0.0.1:" + http.getAddress().getPort() + "/a.png";
    }

    @AfterAll
    static void stop() {
        // A delay of 0 stops the server at once, without waiting for open exchanges.
        http.stop(0);
    }

    private Path shot(String name) {
        return run.resolve(name + ".png");
    }

    /**
     * Every ARGB pixel in row order, so two screenshots can be compared exactly.
     */
    private static int[] pixels(Path file) throws IOException {
        BufferedImage image = ImageIO.read(file.toFile());
        return image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
    }

    /**
     * Masks off alpha, so a sample compares only red, green and blue.
     */
    private static int rgb(Path file, int x, int y) throws IOException {
        return ImageIO.read(file.toFile()).getRGB(x, y) & 0xFFFFFF;
    }

    /**
     * Takes the last "clipboard: " line, since a script may print the clipboard more than once; 11
     * is that prefix's length.
     */
    private static String clipboard(List<String> lines) {
        return lines.stream().filter(line -> line.startsWith("clipboard: ")).reduce((a, b) -> b).orElseThrow().substring(11);
    }

    /**
     * Takes the first page 1 line of the given kind ("saved" or "signed") and turns each escaped
     * \n back into a newline.
     */
    private static String savedPage(List<String> lines, String kind) {
        return lines.stream().filter(line -> line.startsWith("book " + kind + " page 1: ")).findFirst().orElseThrow()
            .substring(("book " + kind + " page 1: ").length()).replace("\\n", "\n");
    }

    /**
     * Lists the "photochat-playback-" folders in the system temp directory, so a test can diff the
     * list before and after to find the one its viewer made.
     */
    private static List<Path> playbackDirs() throws IOException {
        try (Stream<Path> dirs = Files.list(Path.of(System.getProperty("java.io.tmpdir")))) {
            return dirs.filter(dir -> dir.getFileName().toString().startsWith("photochat-playback-")).toList();
        }
    }

    private static void answerPicker(Path file) throws IOException {
        Files.writeString(Path.of(System.getenv("ZENITY_ANSWER")), file.toString());
    }

    @Test
    void photoFileSendsEachKindAndDrawsThePreview() throws IOException {
        Path text = Files.writeString(media.resolve("note.txt"), "x");
        // A missing file and a .txt file must each print an error without stopping the sends after
        // them; the player joined as vanilla gets only a text notice.
        List<String> lines = play(run, "join bob", "join carl vanilla", "/photo file " + png, "wait", "/photo spoiler file " + gif, "wait",
            "/photo file " + video, "wait", "/photo file " + media.resolve("missing.png"), "/photo file " + text, "wait", "shot " + shot("chat"));
        // The blank lines are the chat spacer rows a preview is drawn over. The other modded
        // player must receive both the photo payload and the video's full-file chunks.
        assertTrue(lines.containsAll(List.of("chat: <Steve> [Фото]", "chat: <Steve> [GIF]", "chat: <Steve> [Видео]", "chat: [16 blank lines]",
            "bob received photochat:photo", "bob received photochat:video_file")), lines::toString);
        assertTrue(lines.contains("carl message: [PhotoChat] Steve отправил фото. Установите PhotoChat, чтобы видеть картинки."));
        assertTrue(lines.stream().anyMatch(line -> line.startsWith("chat: [PhotoChat] Файл не найден")));
        assertTrue(lines.stream().anyMatch(line -> line.startsWith("chat: [PhotoChat] Неподдерживаемый формат")));
        // The video preview is drawn over its spacer lines, not left as the chat's background.
        assertNotEquals(rgb(shot("chat"), 300, 150), rgb(shot("chat"), 40, 150));
    }

    @Test
    void photoUrlDownloadsOverHttpOnly() {
        // The ftp link is refused by its scheme before any connection is opened.
        List<String> lines = play(run, "/photo url " + url, "wait", "/photo url ftp://127.0.0.1/a.png", "wait");
        assertTrue(lines.contains("chat: <Steve> [Фото]"), lines::toString);
        assertTrue(lines.contains("chat: [PhotoChat] Поддерживаются только ссылки http и https."), lines::toString);
    }

    @Test
    void pickerAndKeySendTheChosenFileShiftAsSpoiler() throws IOException {
        // The answer is written before /photo select opens the picker. The later key press with
        // shift sends the same file again as a spoiler, so two photo lines appear.
        answerPicker(png);
        List<String> lines = play(run, "/photo select", "wait 3000", "key 80 shift", "wait 3000", "chat", "shot " + shot("picked"));
        assertEquals(2, lines.stream().filter("chat: <Steve> [Фото]"::equals).count(), lines::toString);
        int hidden = rgb(shot("picked"), 30, 110);
        // The spoiler cover must read dark at this point: red and blue both below 60.
        assertTrue((hidden >> 16) < 60 && (hidden & 0xFF) < 60, Integer.toHexString(hidden));
    }

    @Test
    void configCommandIsForwardedAndGuardedByTheServer() throws IOException {
        // The first /photo cfg runs before the player is an operator, so it is an unknown command.
        // The console reset writes maxVideoMb=256 back to the file.
        List<String> lines = play(run, "/photo cfg", "op Steve", "/photo cfg video-max-mb 64", "/photo cfg show", "console photocfg reset");
        assertTrue(lines.contains("chat: Unknown command"), lines::toString);
        assertTrue(lines.containsAll(List.of("chat: [PhotoChat] Лимит видео: 64 МБ.", "chat: [PhotoChat] maxVideoMb = 64",
            "console: [PhotoChat] Настройки сброшены.")), lines::toString);
        assertTrue(Files.readString(run.resolve("config/photochat.properties")).contains("maxVideoMb=256"));
        // A hand-written 5000 must be reported as 2048, so an out-of-range limit is capped when
        // the file is read.
        Files.writeString(run.resolve("config/photochat.properties"), "maxVideoMb=5000\nowner=Alex\n");
        assertTrue(play(run, "console photocfg").contains("console: [PhotoChat] maxVideoMb = 2048"));
        // Besides operators and the console, only the owner named in the settings may use it.
        assertTrue(Launcher.run(run, "Alex", List.of("/photo cfg video-max-mb 32")).contains("chat: [PhotoChat] Лимит видео: 32 МБ."));
        // Setting the limit rewrites the file but keeps its owner line.
        assertTrue(Files.readString(run.resolve("config/photochat.properties")).contains("owner=Alex"));
        assertTrue(Launcher.run(run, "Owner_Example", List.of("/photo cfg show")).contains("chat: Unknown command"));
    }

    @Test
    void serverLimitRefusesALargerVideo() throws IOException {
        // 2 << 20 gives 2 MiB of random bytes, over the 1 MB limit the console sets. The send must
        // fail with the too-large error, and no video line may appear.
        byte[] noise = new byte[2 << 20];
        new Random(1).nextBytes(noise);
        Path big = Files.write(media.resolve("big.mp4"), noise);
        List<String> lines = play(run, "console photocfg video-max-mb 1", "/photo file " + big, "wait");
        assertTrue(lines.stream().anyMatch(line -> line.startsWith("chat: [PhotoChat] Видео слишком большое")), lines::toString);
        assertFalse(lines.contains("chat: <Steve> [Видео]"));
    }

    @Test
    void chatPreviewClicksRevealAndOpenTheZoomableViewer() throws IOException {
        List<String> lines = play(run, "/photo spoiler file " + png, "wait", "chat", "click 90 150 1", "shot " + shot("shown"),
            "click 90 150 1", "click 90 150", "shot " + shot("revealed"), "click 90 150", "shot " + shot("viewer"),
            "scroll 240 135 3", "shot " + shot("zoomed"), "key 82", "shot " + shot("reset"), "drag 240 135 40 0", "shot " + shot("dragged"), "esc");
        // A button-1 click in between must not change the preview, so the shown and revealed shots
        // match pixel for pixel.
        assertArrayEquals(pixels(shot("shown")), pixels(shot("revealed")));
        assertTrue(lines.containsAll(List.of("screen: PhotoViewerScreen", "screen: none")), lines::toString);
        // In the viewer, scrolling zooms, the key press restores the first view exactly, and
        // dragging pans.
        assertFalse(Arrays.equals(pixels(shot("viewer")), pixels(shot("zoomed"))));
        assertArrayEquals(pixels(shot("viewer")), pixels(shot("reset")));
        assertFalse(Arrays.equals(pixels(shot("viewer")), pixels(shot("dragged"))));
    }

    @Test
    void fullMediaViewerPlaysPausesAndSeeks() throws IOException {
        List<Path> before = playbackDirs();
        // The key presses before the start and end shots must leave different frames, and the
        // click on the bar must bring back the start frame.
        List<String> lines = play(run, "/photo file " + video, "wait", "chat", "click 90 150", "wait", "key 32", "key 263", "shot " + shot("start"),
            "key 262", "shot " + shot("end"), "click 17 250", "shot " + shot("bar"), "esc");
        assertTrue(lines.contains("screen: FullMediaViewerScreen"), lines::toString);
        // Closing the viewer deletes its extracted frames.
        List<Path> made = new ArrayList<>(playbackDirs());
        made.removeAll(before);
        // Exactly one new playback folder appears, and it must be empty after the viewer closes.
        assertEquals(1, made.size());
        assertEquals(0, made.get(0).toFile().list().length);
        assertFalse(Arrays.equals(pixels(shot("start")), pixels(shot("end"))));
        assertArrayEquals(pixels(shot("start")), pixels(shot("bar")));
    }

    @Test
    void receivedVideoChunksAreKeptOnlyWhenTheHashMatches() throws IOException {
        // Created so that the media directory resolves under this test's run directory.
        new Minecraft(run.toFile(), line -> { }, (signed, pages) -> { });
        // Two full chunks plus 10 bytes, so the count is 3 and the last chunk holds 10 bytes.
        byte[] bytes = new byte[VideoFilePayload.MAX_CHUNK_BYTES * 2 + 10];
        new Random(2).nextBytes(bytes);
        String name = "cache:" + PhotoChatMediaCache.sha256(bytes);
        // Same bytes under a name whose id is the hash of one zero byte. Every chunk passes the
        // size checks, but the final hash check fails and the file is deleted.
        String wrong = "cache:" + PhotoChatMediaCache.sha256(new byte[1]);
        IntFunction<byte[]> chunk = i -> Arrays.copyOfRange(bytes, i * VideoFilePayload.MAX_CHUNK_BYTES, Math.min(bytes.length, (i + 1) * VideoFilePayload.MAX_CHUNK_BYTES));
        // Chunks arrive last first. This still works because each one is written at index × chunk
        // size: chunk 2 lands at offset 2 × MAX_CHUNK_BYTES.
        for (int i = 2; i >= 0; i--) {
            PhotoSender.receiveVideoFile(new VideoFilePayload(name, i, 3, bytes.length, chunk.apply(i)));
            PhotoSender.receiveVideoFile(new VideoFilePayload(wrong, i, 3, bytes.length, chunk.apply(i)));
        }
        // The matching name resolves to a completed file with the original bytes; the mismatched
        // one resolves to nothing.
        assertArrayEquals(bytes, Files.readAllBytes(PhotoSender.localMediaPath(name)));
        assertNull(PhotoSender.localMediaPath(wrong));
    }

    @Test
    void bookimageCommandsCopyMarkers() {
        String plain = clipboard(play(run, "/bookimage url " + url, "clipboard"));
        assertEquals(url, BookImageRenderer.sourceAt(plain, 480, 200, 60));
        String placed = clipboard(play(run, "/bookimage place file 10 20 30 40 " + png, "clipboard"));
        // The given width and height, 30 and 40, come back unchanged. The position becomes 190, 54
        // for a width of 480.
        assertArrayEquals(new int[] {190, 54, 30, 40}, BookImageRenderer.markerBox(placed, 480, 0));
        assertEquals(png.toUri().toString(), BookImageRenderer.sourceAt(placed, 480, 200, 60));
    }

    @Test
    void bookEditorFileButtonUploadsAndTheServerCacheServesIt() throws IOException {
        answerPicker(png);
        String page = savedPage(play(run, "book edit hello", "click 360 46", "wait", "click 380 74", "click 290 206"), "saved");
        assertTrue(page.startsWith("hello\n"));
        String source = BookImageRenderer.sourceAt(page, 480, 240, 80);
        // An uploaded file's source is "pcache:" plus the SHA-256 of its bytes. substring(7)
        // strips that prefix to get the id, which the server stores as id.img in its book cache
        // folder.
        assertEquals("pcache:" + PhotoChatMediaCache.sha256(Files.readAllBytes(png)), source);
        assertArrayEquals(new int[] {192, 46, 96, 64}, BookImageRenderer.markerBox(page, 480, 0));
        assertTrue(Files.isRegularFile(run.resolve("config/photochat-book-cache/" + source.substring(7) + ".img")));
        // A new client holds no copy: it asks the server's cache, then draws the image.
        List<String> lines = play(run, "book view " + BookImageRenderer.markerText(page), "wait", "shot " + shot("cached"));
        int pixel = rgb(shot("cached"), 240, 78);
        // The page colour 0xF0E6C8 has green E6, which is 230. A green below 200 shows the image
        // was drawn there instead of the bare page.
        assertTrue((pixel >> 8 & 0xFF) < 200, lines + " " + Integer.toHexString(pixel));
    }

    @Test
    void bookEditorMovesResizesAndDeletesMarkers() {
        List<String> lines = play(run, "clipboard " + url, "book edit text", "click 412 46", "click 412 46", "click 230 70", "drag 230 70 10 10",
            "release 240 80", "click 294 80", "drag 294 80 -20 0", "release 274 80", "click 190 50 1", "click 290 206");
        String page = savedPage(lines, "saved");
        // Markers never leak into the page text, and only one marker line survives, moved and
        // resized to 76 by 64 at 198, 56.
        assertEquals("text", BookImageRenderer.stripMarkers(page));
        assertEquals(1, BookImageRenderer.markerText(page).split("\n").length);
        assertArrayEquals(new int[] {198, 56, 76, 64}, BookImageRenderer.markerBox(page, 480, 0));
    }

    @Test
    void pastedMarkersLeaveTheTextAndSignWritesThemBack() {
        String first = BookImageRenderer.marker(url, 0, 0, 50, 40);
        String second = BookImageRenderer.marker(png.toUri().toString(), 60, 60, 50, 40);
        List<String> lines = play(run, "clipboard " + first, "book edit abc", "key 86 ctrl", "clipboard " + second, "key 86 ctrl",
            "type d", "click 200 50", "key 261", "click 180 206", "click 290 206", "click 180 206", "click 180 206");
        // Sign, Cancel back to the editor, then Sign and Close: each marker is written once.
        String page = savedPage(lines, "signed");
        // The typed d joins the text as abcd while both pasted markers stay out of it. The signed
        // page ends up holding only the second marker.
        assertEquals("abcd", BookImageRenderer.stripMarkers(page));
        assertEquals(BookImageRenderer.markerText(second), BookImageRenderer.markerText(page));
    }

    @Test
    void bookViewerOpensTheImageViewerAndReturns() throws IOException {
        String page = BookImageRenderer.marker(png.toUri().toString(), 10, 10, 60, 40);
        List<String> lines = play(run, "book view " + page, "wait", "click 220 70", "wait", "shot " + shot("image"), "scroll 220 70 2",
            "shot " + shot("zoomed"), "key 82", "shot " + shot("reset"), "esc", "shot " + shot("hover"));
        // The click on the image opens the image viewer, and Esc returns to the book view rather
        // than closing the book.
        assertTrue(lines.containsAll(List.of("screen: BookImageViewerScreen", "screen: BookViewScreen")), lines::toString);
        assertFalse(Arrays.equals(pixels(shot("image")), pixels(shot("zoomed"))));
        assertArrayEquals(pixels(shot("image")), pixels(shot("reset")));
        // Back on the page, the cursor still over the image shows its large preview beside the book.
        int pixel = rgb(shot("hover"), 100, 100);
        assertTrue((pixel >> 16 & 0xFF) > 200 && (pixel >> 8 & 0xFF) < 200, Integer.toHexString(pixel));
        // A local file over the 4 MiB image limit is not read: the page keeps its colour there.
        BufferedImage noise = new BufferedImage(1200, 1200, BufferedImage.TYPE_INT_RGB);
        // Random noise barely compresses. At 1200×1200 the raw RGB alone is 4,320,000 bytes,
        // already above the 4,194,304 of 4 MiB.
        noise.setRGB(0, 0, 1200, 1200, new Random(3).ints(1200 * 1200).toArray(), 0, 1200);
        Path big = media.resolve("big.png");
        ImageIO.write(noise, "png", big.toFile());
        play(run, "book view " + BookImageRenderer.marker(big.toUri().toString(), 10, 10, 60, 40), "wait", "shot " + shot("big"));
        // The sampled point keeps the page colour 0xF0E6C8, so nothing was drawn from the
        // too-large file.
        assertEquals(0xF0E6C8, rgb(shot("big"), 220, 50));
    }
}
