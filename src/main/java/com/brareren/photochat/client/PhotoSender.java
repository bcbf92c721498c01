package com.brareren.photochat.client;

import com.brareren.photochat.PhotoChatConfig;
import com.brareren.photochat.net.PhotoPayload;
import com.brareren.photochat.net.VideoFilePayload;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HexFormat;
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
 * videos and GIF previews in chunks. Full files are named "cache:" + the SHA-256 hex of the file.
 */
public final class PhotoSender {
	private static final int MAX_SIDE = 2048;
	private static final int CHUNK = VideoFilePayload.MAX_CHUNK_BYTES;
	private static final Set<String> IMAGE_EXTENSIONS = Set.of("png", "jpg", "jpeg", "webp", "bmp");
	private static final Map<String, String> VIDEO_MIMES = Map.of("mp4", "video/mp4", "webm", "video/webm", "mov", "video/quicktime", "mkv", "video/x-matroska");
	// Content-Type to extension, for links whose path has no known extension.
	private static final Map<String, String> CONTENT_TYPES = Map.of("image/png", "png", "image/jpeg", "jpg", "image/webp", "webp", "image/bmp", "bmp",
		"image/gif", "gif", "video/mp4", "mp4", "video/webm", "webm", "video/quicktime", "mov", "video/x-matroska", "mkv");
	// Files this client sent, by id, so chunks can be read from them and the sender never downloads its own media.
	private static final Map<String, Source> SENT_FILES = new ConcurrentHashMap<>();
	private static final Map<String, Incoming> INCOMING = new ConcurrentHashMap<>();
	private static volatile long maxVideoSourceBytes = PhotoChatConfig.DEFAULT_MAX_VIDEO_BYTES;

	private PhotoSender() {}

	public static void setMaxVideoSourceBytes(long bytes) {
		maxVideoSourceBytes = bytes > 0 ? bytes : PhotoChatConfig.DEFAULT_MAX_VIDEO_BYTES;
	}

	public static CompletableFuture<PhotoPayload> sendFile(Path path, boolean spoiler) {
		return CompletableFuture.supplyAsync(() -> {
			try {
				return prepare(path, String.valueOf(path.getFileName()), spoiler);
			} catch (Exception error) {
				throw new CompletionException(error);
			}
		});
	}

	public static CompletableFuture<PhotoPayload> sendUrl(String url, boolean spoiler) {
		return CompletableFuture.supplyAsync(() -> {
			try {
				URI uri = new URI(url.trim());
				Path file = download(uri);
				String name = uri.getPath() == null ? "" : uri.getPath().substring(uri.getPath().lastIndexOf('/') + 1);
				return prepare(file, name.isBlank() ? String.valueOf(file.getFileName()) : name, spoiler);
			} catch (URISyntaxException error) {
				throw new CompletionException(new IOException("Некорректная ссылка."));
			} catch (Exception error) {
				throw new CompletionException(error);
			}
		});
	}

	/**
	 * Reads the full file sent under fileName and hands it to the consumer in order, one chunk of
	 * at most MAX_CHUNK_BYTES at a time.
	 */
	public static CompletableFuture<Void> sendVideoFile(String fileName, Consumer<VideoFilePayload> consumer) {
		return CompletableFuture.runAsync(() -> {
			String id = ChatMediaCache.videoId(fileName);
			Source source = id == null ? null : SENT_FILES.get(id);
			try {
				if (source == null || !Files.isRegularFile(source.path())) throw new IOException("Файл для отправки не найден.");
				if (Files.size(source.path()) != source.size()) throw new IOException("Файл изменился после подготовки.");
				int chunkCount = (int) ((source.size() + CHUNK - 1) / CHUNK);
				try (InputStream in = Files.newInputStream(source.path())) {
					byte[] buffer = new byte[CHUNK];
					for (int index = 0; index < chunkCount; index++) {
						int expected = (int) Math.min(CHUNK, source.size() - (long) index * CHUNK);
						if (in.readNBytes(buffer, 0, expected) != expected) throw new IOException("Файл изменился во время отправки.");
						consumer.accept(new VideoFilePayload(fileName, index, chunkCount, source.size(), Arrays.copyOf(buffer, expected)));
					}
				}
			} catch (IOException error) {
				throw new CompletionException(error);
			}
		});
	}

	/**
	 * Writes one chunk of a full file from the server. Invalid chunks are dropped, as the server
	 * cache does. Once every chunk is in, the file is kept only if its hash matches the id.
	 */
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
		} catch (IOException error) {
			INCOMING.remove(id);
			throw error;
		}
		incoming.received().set(index);
		if (incoming.received().cardinality() < incoming.chunkCount()) return;
		INCOMING.remove(id);
		if (id.equals(sha256(incoming.path()))) {
			Files.move(incoming.path(), dir.resolve(id + ".bin"), StandardCopyOption.REPLACE_EXISTING);
		} else {
			Files.deleteIfExists(incoming.path());
			throw new IOException("Received media " + id + " does not match its hash");
		}
	}

	/**
	 * The sender's own file, else the completed download, else null. Null as well for a name
	 * without a valid "cache:" id.
	 */
	public static Path localMediaPath(String fileName) {
		String id = ChatMediaCache.videoId(fileName);
		if (id == null) return null;
		Source sent = SENT_FILES.get(id);
		if (sent != null && Files.isRegularFile(sent.path())) return sent.path();
		Path stored = mediaDir().resolve(id + ".bin");
		return Files.isRegularFile(stored) ? stored : null;
	}

	/**
	 * Text shown after "§c[PhotoChat] ". Wrappers from futures are unwrapped; never null.
	 */
	public static String message(Throwable error) {
		while ((error instanceof CompletionException || error instanceof ExecutionException) && error.getCause() != null) error = error.getCause();
		if (error == null) return "Неизвестная ошибка.";
		return error.getMessage() == null || error.getMessage().isBlank() ? error.getClass().getSimpleName() : error.getMessage();
	}

	private static PhotoPayload prepare(Path path, String name, boolean spoiler) throws IOException {
		if (!Files.isRegularFile(path)) throw new IOException("Файл не найден: " + path);
		String extension = extension(name);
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

	/**
	 * A GIF within the photo limits goes as is. A larger one goes as its first frame, with the
	 * whole GIF as a full file.
	 */
	private static PhotoPayload gif(Path path, String name, boolean spoiler) throws IOException {
		BufferedImage first;
		int width;
		int height;
		ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
		try (ImageInputStream in = ImageIO.createImageInputStream(path.toFile())) {
			reader.setInput(in);
			BufferedImage frame = reader.read(0);
			IIOMetadata screen = reader.getStreamMetadata();
			IIOMetadata image = reader.getImageMetadata(0);
			// The logical screen is the GIF's size; a first frame larger than it is never cut.
			width = Math.max(frame.getWidth(), gifAttribute(screen, "javax_imageio_gif_stream_1.0", "LogicalScreenDescriptor", "logicalScreenWidth"));
			height = Math.max(frame.getHeight(), gifAttribute(screen, "javax_imageio_gif_stream_1.0", "LogicalScreenDescriptor", "logicalScreenHeight"));
			// The first frame is drawn at its offset on the logical screen, as a player shows it.
			first = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
			Graphics2D graphics = first.createGraphics();
			graphics.drawImage(frame, gifAttribute(image, "javax_imageio_gif_image_1.0", "ImageDescriptor", "imageLeftPosition"),
				gifAttribute(image, "javax_imageio_gif_image_1.0", "ImageDescriptor", "imageTopPosition"), null);
			graphics.dispose();
		} catch (IOException | RuntimeException error) {
			throw new IOException("Не удалось прочитать GIF.", error);
		} finally {
			reader.dispose();
		}
		if (Files.size(path) <= PhotoPayload.MAX_BYTES && width <= MAX_SIDE && height <= MAX_SIDE) {
			return payload("image/gif", new Encoded("image/gif", Files.readAllBytes(path), width, height), spoiler, 0, name);
		}
		String fileName = remember(path, "GIF слишком большой");
		return payload("image/gif-preview", encode(first), spoiler, 0, fileName);
	}

	private static int gifAttribute(IIOMetadata metadata, String format, String node, String attribute) {
		try {
			IIOMetadataNode root = (IIOMetadataNode) metadata.getAsTree(format);
			return Integer.parseInt(((IIOMetadataNode) root.getElementsByTagName(node).item(0)).getAttribute(attribute));
		} catch (RuntimeException error) {
			return 0;
		}
	}

	/**
	 * Checks a full file against the video limit, hashes it and remembers it as sent. Returns
	 * its "cache:" name.
	 */
	private static String remember(Path path, String tooLarge) throws IOException {
		long size = Files.size(path);
		long max = maxVideoSourceBytes;
		if (size > max) throw new IOException(tooLarge + ": " + megabytes(size) + " МБ, лимит сервера " + megabytes(max) + " МБ.");
		if (size == 0) throw new IOException("Файл пустой.");
		String id = sha256(path);
		SENT_FILES.put(id, new Source(path.toAbsolutePath(), size));
		return "cache:" + id;
	}

	private static PhotoPayload payload(String mime, Encoded image, boolean spoiler, int durationMs, String fileName) throws IOException {
		String name = fileName.length() > 96 ? fileName.substring(0, 96) : fileName;
		return new PhotoPayload(PhotoChatClient.clientSenderId(), PhotoChatClient.clientSenderName(), mime, image.width(), image.height(),
			image.bytes(), spoiler, Math.max(0, durationMs), name, sha256(new ByteArrayInputStream(image.bytes())));
	}

	private static BufferedImage readImage(Path path) throws IOException {
		BufferedImage image = null;
		try {
			image = ImageIO.read(path.toFile());
		} catch (IOException ignored) {
			// Left to ffmpeg below.
		}
		// ImageIO has no webp reader on this JDK, so anything it cannot read goes through ffmpeg.
		return image != null ? image : ffmpegFrame(path, 0);
	}

	/**
	 * Fits the image into 2048×2048 without upscaling and encodes it as PNG, or as JPEG when the
	 * PNG is over the photo limit.
	 */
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

	private static BufferedImage ffmpegFrame(Path path, double seekSeconds) throws IOException {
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

	private static double probeDuration(Path path) throws IOException {
		String output = run("ffprobe", "-v", "error", "-show_entries", "format=duration", "-of", "default=noprint_wrappers=1:nokey=1",
			path.toAbsolutePath().toString()).trim();
		try {
			double seconds = Double.parseDouble(output);
			return Double.isFinite(seconds) && seconds > 0 ? seconds : 0;
		} catch (NumberFormatException error) {
			// Streams without a known duration report "N/A".
			return 0;
		}
	}

	/**
	 * Runs ffmpeg or ffprobe for at most 60 s and returns what it printed. Only stdout is read, so
	 * the process cannot block on a full stderr pipe.
	 */
	private static String run(String... command) throws IOException {
		Process process;
		try {
			process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
		} catch (IOException error) {
			throw new IOException(command[0] + " не найден. Установите ffmpeg.", error);
		}
		try {
			if (!process.waitFor(60, TimeUnit.SECONDS)) {
				process.destroyForcibly();
				throw new IOException(command[0] + " не успел обработать файл за 60 секунд.");
			}
		} catch (InterruptedException error) {
			process.destroyForcibly();
			Thread.currentThread().interrupt();
			throw new IOException("Подготовка медиа прервана.", error);
		}
		if (process.exitValue() != 0) throw new IOException(command[0] + " не смог обработать файл.");
		return new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	/**
	 * Downloads an http or https link into a temporary file whose extension names its kind.
	 * Redirects are followed by hand so a switch between http and https is allowed.
	 */
	private static Path download(URI uri) throws IOException {
		long limit = Math.max(PhotoPayload.MAX_BYTES, maxVideoSourceBytes);
		for (int redirects = 0; redirects < 5; redirects++) {
			String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
			if (!scheme.equals("http") && !scheme.equals("https")) throw new IOException("Поддерживаются только ссылки http и https.");
			HttpURLConnection connection = (HttpURLConnection) uri.toURL().openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			connection.setInstanceFollowRedirects(false);
			connection.setRequestProperty("User-Agent", "PhotoChat");
			int status;
			try {
				status = connection.getResponseCode();
			} catch (IOException error) {
				throw new IOException("Не удалось подключиться: " + message(error), error);
			}
			String location = connection.getHeaderField("Location");
			if (status / 100 == 3 && location != null) {
				connection.disconnect();
				uri = uri.resolve(location);
				continue;
			}
			if (status / 100 != 2) throw new IOException("Ссылка недоступна: HTTP " + status + ".");
			String extension = extension(uri.getPath() == null ? "" : uri.getPath());
			if (!IMAGE_EXTENSIONS.contains(extension) && !extension.equals("gif") && !VIDEO_MIMES.containsKey(extension)) {
				String type = connection.getContentType() == null ? "" : connection.getContentType().split(";")[0].trim().toLowerCase(Locale.ROOT);
				extension = CONTENT_TYPES.get(type);
				if (extension == null) throw new IOException("По ссылке не фото, GIF или видео.");
			}
			if (connection.getContentLengthLong() > limit) throw new IOException("Файл по ссылке слишком большой.");
			Path file = Files.createTempFile("photochat-url-", "." + extension);
			file.toFile().deleteOnExit();
			long deadline = System.nanoTime() + TimeUnit.MINUTES.toNanos(5);
			try (InputStream in = connection.getInputStream(); OutputStream out = Files.newOutputStream(file)) {
				byte[] buffer = new byte[65536];
				long total = 0;
				for (int read; (read = in.read(buffer)) >= 0; ) {
					total += read;
					if (total > limit) throw new IOException("Файл по ссылке слишком большой.");
					if (System.nanoTime() > deadline) throw new IOException("Загрузка по ссылке заняла слишком много времени.");
					out.write(buffer, 0, read);
				}
			} catch (IOException error) {
				Files.deleteIfExists(file);
				throw error instanceof SocketTimeoutException ? new IOException("Сервер по ссылке перестал отвечать.", error) : error;
			}
			return file;
		}
		throw new IOException("Слишком много перенаправлений.");
	}

	private static String extension(String name) {
		int dot = name.lastIndexOf('.');
		return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
	}

	private static String megabytes(long bytes) {
		return String.format(Locale.ROOT, "%.1f", bytes / 1048576.0);
	}

	private static String sha256(Path path) throws IOException {
		try (InputStream in = Files.newInputStream(path)) {
			return sha256(in);
		}
	}

	private static String sha256(InputStream in) throws IOException {
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			byte[] buffer = new byte[65536];
			for (int read; (read = in.read(buffer)) >= 0; ) digest.update(buffer, 0, read);
			return HexFormat.of().formatHex(digest.digest());
		} catch (NoSuchAlgorithmException error) {
			throw new IOException("SHA-256 недоступен.", error);
		}
	}

	private static Path mediaDir() {
		return Minecraft.getInstance().gameDirectory.toPath().resolve("photochat-media");
	}

	private record Encoded(String mime, byte[] bytes, int width, int height) {}

	private record Source(Path path, long size) {}

	private record Incoming(int chunkCount, long totalBytes, Path path, BitSet received) {}
}
