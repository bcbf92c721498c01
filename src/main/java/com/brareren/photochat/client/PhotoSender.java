package com.brareren.photochat.client;

import com.brareren.photochat.PhotoChatConfig;
import com.brareren.photochat.PhotoChatMediaCache;
import com.brareren.photochat.PhotoChatMod;
import com.brareren.photochat.net.PhotoPayload;
import com.brareren.photochat.net.VideoFilePayload;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;

import net.minecraft.client.Minecraft;

/**
 * Turns files and links into photo payloads off the client thread, and moves the full files of
 * videos and GIF previews in chunks. A full file is named "cache:" + the SHA-256 hex of the file.
 */
public final class PhotoSender {
	private static final int MAX_SIDE = 2048;
	private static final int CHUNK = VideoFilePayload.MAX_CHUNK_BYTES;
	private static final Set<String> IMAGE_EXTENSIONS = Set.of("png", "jpg", "jpeg", "webp", "bmp");
	private static final Map<String, String> VIDEO_MIMES = Map.of("mp4", "video/mp4", "webm", "video/webm", "mov", "video/quicktime", "mkv", "video/x-matroska");
	// Content-Type to extension, for links whose path has no known extension.
	private static final Map<String, String> CONTENT_TYPES = Map.of("image/png", "png", "image/jpeg", "jpg", "image/webp", "webp", "image/bmp", "bmp",
		"image/gif", "gif", "video/mp4", "mp4", "video/webm", "webm", "video/quicktime", "mov", "video/x-matroska", "mkv");
	// Files this client sent, by id. Chunks are read from them, and the sender never downloads its own media.
	private static final Map<String, Source> SENT_FILES = new ConcurrentHashMap<>();
	private static final Map<String, Incoming> INCOMING = new ConcurrentHashMap<>();
	private static volatile long maxVideoSourceBytes = PhotoChatConfig.DEFAULT_MAX_VIDEO_BYTES;

	private PhotoSender() {}

	public static void setMaxVideoSourceBytes(long bytes) {
		maxVideoSourceBytes = bytes > 0 ? bytes : PhotoChatConfig.DEFAULT_MAX_VIDEO_BYTES;
	}

	public static CompletableFuture<PhotoPayload> sendFile(Path path, boolean spoiler) {
		return async(() -> prepare(path, String.valueOf(path.getFileName()), spoiler));
	}

	public static CompletableFuture<PhotoPayload> sendUrl(String url, boolean spoiler) {
		return async(() -> {
			URI uri;
			try {
				uri = new URI(url.trim());
			} catch (URISyntaxException error) {
				throw new IOException("Некорректная ссылка.");
			}
			Path file = download(uri);
			String name = uri.getPath() == null ? "" : uri.getPath().substring(uri.getPath().lastIndexOf('/') + 1);
			return prepare(file, name.isBlank() ? String.valueOf(file.getFileName()) : name, spoiler);
		});
	}

	// Hands the full file sent under fileName to the consumer, chunk by chunk in order.
	public static CompletableFuture<Void> sendVideoFile(String fileName, Consumer<VideoFilePayload> consumer) {
		return async(() -> {
			String id = ChatMediaCache.videoId(fileName);
			Source source = id == null ? null : SENT_FILES.get(id);
			if (source == null || !Files.isRegularFile(source.path())) throw new IOException("Файл для отправки не найден.");
			int chunkCount = (int) ((source.size() + CHUNK - 1) / CHUNK);
			try (InputStream in = Files.newInputStream(source.path())) {
				byte[] buffer = new byte[CHUNK];
				for (int index = 0; index < chunkCount; index++) {
					int expected = (int) Math.min(CHUNK, source.size() - (long) index * CHUNK);
					in.readNBytes(buffer, 0, expected);
					consumer.accept(new VideoFilePayload(fileName, index, chunkCount, source.size(), Arrays.copyOf(buffer, expected)));
				}
			}
			return null;
		});
	}

	// Writes one chunk from the server, on the client thread. Invalid chunks are dropped, as the server cache
	// does. Once every chunk is in, the file is kept only if its hash matches the id.
	public static void receiveVideoFile(VideoFilePayload payload) throws IOException {
		String id = ChatMediaCache.videoId(payload.fileName());
		if (id == null || localMediaPath(payload.fileName()) != null) return;
		long total = payload.totalBytes();
		int index = payload.chunkIndex();
		byte[] data = payload.data();
		// Every chunk but the last is full, so each one must have exactly its expected length.
		if (total <= 0 || total > maxVideoSourceBytes || payload.chunkCount() != (total + CHUNK - 1) / CHUNK
			|| index < 0 || index >= payload.chunkCount() || data == null || data.length != Math.min(CHUNK, total - (long) index * CHUNK)) return;
		Path dir = mediaDir();
		Files.createDirectories(dir);
		Incoming incoming = INCOMING.computeIfAbsent(id, ignored -> new Incoming(payload.chunkCount(), total, dir.resolve(id + ".part"), new BitSet()));
		if (incoming.chunkCount() != payload.chunkCount() || incoming.totalBytes() != total || incoming.received().get(index)) return;
		// A new transfer starts from an empty file, so a leftover from an earlier session is not reused.
		if (incoming.received().isEmpty()) Files.deleteIfExists(incoming.path());
		try (SeekableByteChannel out = Files.newByteChannel(incoming.path(), StandardOpenOption.CREATE, StandardOpenOption.WRITE)) {
			out.position((long) index * CHUNK);
			out.write(ByteBuffer.wrap(data));
		}
		incoming.received().set(index);
		if (incoming.received().cardinality() < incoming.chunkCount()) return;
		INCOMING.remove(id);
		if (id.equals(PhotoChatMediaCache.sha256(incoming.path()))) {
			Files.move(incoming.path(), dir.resolve(id + ".bin"), StandardCopyOption.REPLACE_EXISTING);
		} else {
			Files.deleteIfExists(incoming.path());
			PhotoChatMod.LOGGER.warn("Dropped received media {}: its hash does not match", id);
		}
	}

	// The sender's own file, else the completed download, else null (also for a name without a valid id).
	public static Path localMediaPath(String fileName) {
		String id = ChatMediaCache.videoId(fileName);
		if (id == null) return null;
		Source sent = SENT_FILES.get(id);
		if (sent != null && Files.isRegularFile(sent.path())) return sent.path();
		Path stored = mediaDir().resolve(id + ".bin");
		return Files.isRegularFile(stored) ? stored : null;
	}

	// Text shown after "§c[PhotoChat] ". Future wrappers are unwrapped; never null.
	public static String message(Throwable error) {
		while ((error instanceof CompletionException || error instanceof ExecutionException) && error.getCause() != null) error = error.getCause();
		if (error == null) return "Неизвестная ошибка.";
		return error.getMessage() == null || error.getMessage().isBlank() ? error.getClass().getSimpleName() : error.getMessage();
	}

	private static <T> CompletableFuture<T> async(Task<T> task) {
		// Runs off the client thread. A failure completes the future with its cause, which message() reads.
		return CompletableFuture.supplyAsync(() -> {
			try {
				return task.run();
			} catch (Exception error) {
				throw new CompletionException(error);
			}
		});
	}

	private static PhotoPayload prepare(Path path, String name, boolean spoiler) throws Exception {
		if (!Files.isRegularFile(path)) throw new IOException("Файл не найден: " + path);
		// The kind comes from the file itself: a downloaded link keeps its kind in its temporary name.
		String extension = extension(String.valueOf(path.getFileName()));
		if (IMAGE_EXTENSIONS.contains(extension)) {
			Encoded image = encode(readImage(path));
			return payload(image.mime(), image, spoiler, 0, name);
		}
		if (extension.equals("gif")) return gif(path, name, spoiler);
		String videoMime = VIDEO_MIMES.get(extension);
		if (videoMime == null) throw new IOException("Неподдерживаемый формат: " + name + ". Можно png, jpg, webp, bmp, gif, mp4, webm, mov, mkv.");
		// The size is checked and the file hashed before ffmpeg runs.
		String fileName = remember(path, "Видео слишком большое");
		double seconds = probeDuration(path);
		Encoded preview = encode(ffmpegFrame(path, Math.min(1.0, seconds / 2)));
		return payload(videoMime, preview, spoiler, (int) Math.min(Integer.MAX_VALUE, Math.round(seconds * 1000)), fileName);
	}

	// A GIF within the photo limits goes as is; a larger one as its first frame, with the whole GIF as a full file.
	private static PhotoPayload gif(Path path, String name, boolean spoiler) throws IOException {
		BufferedImage first;
		ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
		try (ImageInputStream in = ImageIO.createImageInputStream(path.toFile())) {
			reader.setInput(in);
			BufferedImage frame = reader.read(0);
			IIOMetadata screen = reader.getStreamMetadata();
			IIOMetadata image = reader.getImageMetadata(0);
			// The first frame is drawn at its offset on the logical screen, which is never smaller than the frame.
			first = new BufferedImage(Math.max(frame.getWidth(), gifAttribute(screen, "LogicalScreenDescriptor", "logicalScreenWidth")),
				Math.max(frame.getHeight(), gifAttribute(screen, "LogicalScreenDescriptor", "logicalScreenHeight")), BufferedImage.TYPE_INT_ARGB);
			Graphics2D graphics = first.createGraphics();
			graphics.drawImage(frame, gifAttribute(image, "ImageDescriptor", "imageLeftPosition"), gifAttribute(image, "ImageDescriptor", "imageTopPosition"), null);
			graphics.dispose();
		} catch (IOException | RuntimeException error) {
			throw new IOException("Не удалось прочитать GIF.", error);
		} finally {
			reader.dispose();
		}
		if (Files.size(path) <= PhotoPayload.MAX_BYTES && first.getWidth() <= MAX_SIDE && first.getHeight() <= MAX_SIDE) {
			return payload("image/gif", new Encoded("image/gif", Files.readAllBytes(path), first.getWidth(), first.getHeight()), spoiler, 0, name);
		}
		String fileName = remember(path, "GIF слишком большой");
		return payload("image/gif-preview", encode(first), spoiler, 0, fileName);
	}

	private static int gifAttribute(IIOMetadata metadata, String node, String attribute) {
		try {
			IIOMetadataNode root = (IIOMetadataNode) metadata.getAsTree(metadata.getNativeMetadataFormatName());
			return Integer.parseInt(((IIOMetadataNode) root.getElementsByTagName(node).item(0)).getAttribute(attribute));
		} catch (RuntimeException error) {
			return 0;
		}
	}

	// Checks a full file against the video limit, hashes it and remembers it as sent. Returns its "cache:" name.
	private static String remember(Path path, String tooLarge) throws IOException {
		long size = Files.size(path);
		long max = maxVideoSourceBytes;
		if (size > max) throw new IOException(tooLarge + ": " + megabytes(size) + " МБ, лимит " + megabytes(max) + " МБ.");
		String id = PhotoChatMediaCache.sha256(path);
		SENT_FILES.put(id, new Source(path.toAbsolutePath(), size));
		return "cache:" + id;
	}

	private static PhotoPayload payload(String mime, Encoded image, boolean spoiler, int durationMs, String fileName) throws IOException {
		String name = fileName.length() > 96 ? fileName.substring(0, 96) : fileName;
		return new PhotoPayload(PhotoChatClient.clientSenderId(), PhotoChatClient.clientSenderName(), mime, image.width(), image.height(),
			image.bytes(), spoiler, Math.max(0, durationMs), name, PhotoChatMediaCache.sha256(image.bytes()));
	}

	private static BufferedImage readImage(Path path) throws IOException, InterruptedException {
		BufferedImage image = null;
		try {
			image = ImageIO.read(path.toFile());
		} catch (IOException ignored) {
			// Left to ffmpeg below.
		}
		// ImageIO has no webp reader on this JDK, so anything it cannot read goes through ffmpeg.
		return image != null ? image : ffmpegFrame(path, 0);
	}

	// Fits into 2048×2048 without upscaling; PNG, or JPEG when the PNG is over the photo limit.
	private static Encoded encode(BufferedImage source) throws IOException {
		double scale = Math.min(1.0, Math.min((double) MAX_SIDE / source.getWidth(), (double) MAX_SIDE / source.getHeight()));
		int width = Math.max(1, (int) Math.round(source.getWidth() * scale));
		int height = Math.max(1, (int) Math.round(source.getHeight() * scale));
		BufferedImage image = draw(source, width, height, BufferedImage.TYPE_INT_ARGB);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		if (out.size() <= PhotoPayload.MAX_BYTES) return new Encoded("image/png", out.toByteArray(), width, height);
		// JPEG has no alpha, so transparency is flattened onto white.
		out.reset();
		ImageIO.write(draw(image, width, height, BufferedImage.TYPE_INT_RGB), "jpg", out);
		if (out.size() <= PhotoPayload.MAX_BYTES) return new Encoded("image/jpeg", out.toByteArray(), width, height);
		throw new IOException("Изображение слишком большое даже после сжатия.");
	}

	private static BufferedImage draw(BufferedImage source, int width, int height, int type) {
		BufferedImage image = new BufferedImage(width, height, type);
		Graphics2D graphics = image.createGraphics();
		graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
		graphics.drawImage(source, 0, 0, width, height, type == BufferedImage.TYPE_INT_RGB ? Color.WHITE : null, null);
		graphics.dispose();
		return image;
	}

	private static BufferedImage ffmpegFrame(Path path, double seekSeconds) throws IOException, InterruptedException {
		Path frame = Files.createTempFile("photochat-frame-", ".png");
		try {
			run("ffmpeg", "-nostdin", "-y", "-hide_banner", "-loglevel", "error", "-ss", String.format(Locale.ROOT, "%.3f", seekSeconds),
				"-i", path.toAbsolutePath().toString(), "-frames:v", "1", frame.toString());
			BufferedImage image = Files.size(frame) > 0 ? ImageIO.read(frame.toFile()) : null;
			if (image == null) throw new IOException("ffmpeg не смог получить кадр из файла.");
			return image;
		} finally {
			Files.deleteIfExists(frame);
		}
	}

	private static double probeDuration(Path path) throws IOException, InterruptedException {
		String output = run("ffprobe", "-v", "error", "-show_entries", "format=duration", "-of", "default=noprint_wrappers=1:nokey=1",
			path.toAbsolutePath().toString()).trim();
		// Streams without a known duration report "N/A".
		return output.matches("\\d+(\\.\\d+)?") ? Double.parseDouble(output) : 0;
	}

	// Runs ffmpeg or ffprobe for at most 60 s and returns its stdout. Stderr is discarded, so no pipe can fill up.
	private static String run(String... command) throws IOException, InterruptedException {
		Process process;
		try {
			process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
		} catch (IOException error) {
			throw new IOException(command[0] + " не найден. Установите ffmpeg.", error);
		}
		try {
			if (!process.waitFor(60, TimeUnit.SECONDS)) throw new IOException(command[0] + " не успел обработать файл за 60 секунд.");
			if (process.exitValue() != 0) throw new IOException(command[0] + " не смог обработать файл.");
			return new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		} finally {
			// Kills a process left running by a timeout or an interrupt, and closes its streams.
			process.destroyForcibly();
		}
	}

	// Downloads an http(s) link into a temporary file whose extension names its kind.
	private static Path download(URI uri) throws IOException {
		String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
		if (!scheme.equals("http") && !scheme.equals("https")) throw new IOException("Поддерживаются только ссылки http и https.");
		HttpURLConnection connection = (HttpURLConnection) uri.toURL().openConnection();
		connection.setConnectTimeout(15000);
		connection.setReadTimeout(30000);
		connection.setRequestProperty("User-Agent", "PhotoChat");
		int status;
		try {
			status = connection.getResponseCode();
		} catch (IOException error) {
			throw new IOException("Не удалось открыть ссылку: " + message(error), error);
		}
		if (status / 100 != 2) throw new IOException("Ссылка недоступна: HTTP " + status + ".");
		String extension = extension(uri.getPath() == null ? "" : uri.getPath());
		if (!IMAGE_EXTENSIONS.contains(extension) && !extension.equals("gif") && !VIDEO_MIMES.containsKey(extension)) {
			String type = connection.getContentType() == null ? "" : connection.getContentType().split(";")[0].trim().toLowerCase(Locale.ROOT);
			extension = CONTENT_TYPES.get(type);
			if (extension == null) throw new IOException("По ссылке не фото, GIF или видео.");
		}
		Path file = Files.createTempFile("photochat-url-", "." + extension);
		file.toFile().deleteOnExit();
		long limit = Math.max(PhotoPayload.MAX_BYTES, maxVideoSourceBytes);
		try (InputStream in = connection.getInputStream(); OutputStream out = Files.newOutputStream(file)) {
			byte[] buffer = new byte[65536];
			long total = 0;
			for (int read; (read = in.read(buffer)) >= 0; out.write(buffer, 0, read)) {
				if ((total += read) > limit) throw new IOException("Файл по ссылке слишком большой.");
			}
		}
		return file;
	}

	private static String extension(String name) {
		int dot = name.lastIndexOf('.');
		return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
	}

	private static String megabytes(long bytes) {
		return String.format(Locale.ROOT, "%.1f", bytes / 1048576.0);
	}

	private static Path mediaDir() {
		return Minecraft.getInstance().gameDirectory.toPath().resolve("photochat-media");
	}

	private interface Task<T> {
		T run() throws Exception;
	}

	private record Encoded(String mime, byte[] bytes, int width, int height) {}
	private record Source(Path path, long size) {}
	private record Incoming(int chunkCount, long totalBytes, Path path, BitSet received) {}
}
