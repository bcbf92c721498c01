/*
 * Plays a media file inside the game. On construction, a background task runs ffmpeg to dump JPEG
 * frames at 15 fps, scaled to fit 768x768, into a temporary directory. Each render polls that
 * task. Once frames exist, it picks the current frame from the wall clock, decodes it into a
 * dynamic texture that replaces the previous one, and draws it with zoom, pan and a progress bar.
 * Pause, arrow-key seeking and bar clicks all work by adjusting playbackStartMs and pausedFrame,
 * so currentFrame stays consistent. Closing releases the texture and deletes the frame files.
 */
package com.brareren.photochat.client;

import com.brareren.photochat.PhotoChatMod;
import com.mojang.blaze3d.platform.NativeImage;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import org.lwjgl.glfw.GLFW;

public class FullMediaViewerScreen extends Screen {
	/**
	 * The same rate drives ffmpeg's fps filter, the playback clock, time labels and the arrow-key
	 * step, so they stay in step.
	 */
	private static final int FPS = 15;
	private final ChatPhoto photo;
	private final Path mediaPath;
	private final CompletableFuture<List<Path>> framesFuture;
	/**
	 * Stays empty until extraction finishes. An empty result sets error instead.
	 */
	private List<Path> frames = List.of();
	/**
	 * Index of the frame whose pixels are in texture. The value -1 means none is loaded.
	 */
	private int loadedFrame = -1;
	private int frameWidth = 1;
	private int frameHeight = 1;
	private Identifier texture;
	/**
	 * Virtual start time of playback. The frame shown is elapsed milliseconds * FPS / 1000, modulo
	 * the frame count.
	 */
	private long playbackStartMs;
	/**
	 * The frame shown while paused. seekTo also sets it while playing.
	 */
	private int pausedFrame;
	private boolean paused;
	private String error;
	private float zoom = 1F;
	private float offsetX;
	private float offsetY;

	public FullMediaViewerScreen(ChatPhoto photo, Path mediaPath) {
		super(Component.literal("PhotoChat media"));
		this.photo = photo;
		this.mediaPath = mediaPath;
		this.framesFuture = CompletableFuture.supplyAsync(() -> extractFrames(mediaPath));
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
		this.extractTransparentBackground(graphics);
		// The frame list is polled here on every render, so playback starts on the first render
		// after extraction ends.
		updateFrames();
		if (error != null) {
			graphics.text(this.font, "PhotoChat: " + error, this.width / 2 - 80, this.height / 2, 0xFFFF5555, true);
			graphics.text(this.font, "Esc: закрыть", this.width / 2 - 32, this.height / 2 + 12, 0xFFE0E0E0, true);
			return;
		}
		if (frames.isEmpty()) {
			graphics.text(this.font, "PhotoChat: готовлю воспроизведение в Minecraft...", this.width / 2 - 130,
				this.height / 2, 0xFFE0FFFF, true);
			return;
		}
		int frame = currentFrame();
		try {
			loadFrame(frame);
		} catch (IOException e) {
			// The error sticks, so every later render shows only the message.
			error = "не удалось загрузить кадр";
			return;
		}
		float fit = Math.min((this.width - 32F) / frameWidth, (this.height - 48F) / frameHeight);
		fit = Math.max(0.05F, Math.min(fit, 1F));
		int drawWidth = Math.max(1, Math.round(frameWidth * fit * zoom));
		int drawHeight = Math.max(1, Math.round(frameHeight * fit * zoom));
		int x = Math.round((this.width - drawWidth) / 2F + offsetX);
		int y = Math.round((this.height - drawHeight) / 2F + offsetY);

		graphics.fill(x - 3, y - 18, x + drawWidth + 3, y + drawHeight + 3, 0xCC000000);
		graphics.text(this.font, "PhotoChat: " + photo.fileName, x, y - 14, 0xFFE0FFFF, true);
		// The whole frame texture is stretched to the zoomed draw size.
		graphics.blit(RenderPipelines.GUI_TEXTURED, texture, x, y, 0, 0, drawWidth, drawHeight, frameWidth,
			frameHeight, frameWidth, frameHeight);
		drawControls(graphics, frame);
	}

	private void drawControls(GuiGraphicsExtractor graphics, int frame) {
		int lineY = this.height - 24;
		int left = 16;
		int right = this.width - 16;
		int barWidth = right - left;
		graphics.fill(left, lineY, right, lineY + 6, 0xAA202020);
		// Example: 31 frames, frame 15 and a 400 px bar give 15 / 30 * 400 = 200 px. A single
		// frame fills the bar.
		int progress = frames.size() <= 1 ? barWidth : Math.round((float) frame / (frames.size() - 1) * barWidth);
		graphics.fill(left, lineY, left + progress, lineY + 6, 0xFFE0FFFF);
		graphics.fill(left + progress - 2, lineY - 2, left + progress + 2, lineY + 8, 0xFFFFFFFF);
		String state = paused ? "Пауза" : "Играет";
		// The total uses the last index. 151 frames give 150 / 15 = 10 s, shown as "0:10".
		String timeline = timeText(frame) + " / " + timeText(Math.max(0, frames.size() - 1));
		graphics.text(this.font, state + "  " + timeline + "  |  Space: пауза  |  ←/→: перемотка  |  Клик по полосе: seek  |  R: сброс вида",
			8, this.height - 14, 0xFFE0E0E0, true);
	}

	private int currentFrame() {
		if (frames.isEmpty()) return 0;
		if (paused) return Math.floorMod(pausedFrame, frames.size());
		// Example: 2000 ms elapsed gives 30. With 20 frames, 30 % 20 = 10, so playback loops.
		return (int) ((System.currentTimeMillis() - playbackStartMs) * FPS / 1000L % frames.size());
	}

	private String timeText(int frame) {
		int seconds = Math.max(0, frame) / FPS;
		// Example: frame 900 is 60 s, shown as "1:00".
		return seconds / 60 + ":" + String.format("%02d", seconds % 60);
	}

	private void updateFrames() {
		// Joining only after isDone keeps the render thread from blocking. A filled list or a set
		// error skips the check for good.
		if (!frames.isEmpty() || error != null || !framesFuture.isDone()) return;
		try {
			frames = framesFuture.join();
			// The clock starts only when frames arrive, so playback begins at frame 0 however long
			// extraction took.
			playbackStartMs = System.currentTimeMillis();
			if (frames.isEmpty()) error = "ffmpeg не извлёк кадры";
		} catch (Exception e) {
			error = "ffmpeg не смог подготовить медиа";
		}
	}

	// Decodes the media into numbered JPEG frames in a temporary directory using an external ffmpeg
	private static List<Path> extractFrames(Path mediaPath) {
		try {
			Path dir = Files.createTempDirectory("photochat-playback-");
			dir.toFile().deleteOnExit();
			Process process = new ProcessBuilder("ffmpeg", "-y", "-hide_banner", "-loglevel", "error", "-i",
				mediaPath.toString(), "-vf", "fps=" + FPS + ",scale=768:768:force_original_aspect_ratio=decrease:flags=lanczos",
				dir.resolve("frame_%05d.jpg").toString()).redirectErrorStream(true).start();
			// On a timeout the process is killed, and the empty list that results becomes the "no
			// frames" error in updateFrames.
			boolean done = process.waitFor(90, TimeUnit.SECONDS);
			if (!done) {
				process.destroyForcibly();
				throw new IOException("ffmpeg timeout");
			}
			if (process.exitValue() != 0) throw new IOException("ffmpeg failed");
			try (Stream<Path> stream = Files.list(dir)) {
				// Names are zero-padded (frame_00001.jpg), so natural path order is frame order.
				return stream.sorted(Comparator.naturalOrder()).collect(ArrayList::new, ArrayList::add, ArrayList::addAll);
			}
		} catch (Exception e) {
			// Any failure, including ffmpeg being absent, is logged and yields an empty list.
			PhotoChatMod.LOGGER.warn("Failed to prepare in-game media playback", e);
			return List.of();
		}
	}

	private void loadFrame(int frame) throws IOException {
		// The frame is decoded only when the index changes or no texture exists yet.
		if (frame == loadedFrame && texture != null) return;
		BufferedImage image = ImageIO.read(frames.get(frame).toFile());
		if (image == null) throw new IOException("Unsupported frame");
		NativeImage nativeImage = new NativeImage(image.getWidth(), image.getHeight(), false);
		for (int y = 0; y < image.getHeight(); y++) {
			for (int x = 0; x < image.getWidth(); x++) nativeImage.setPixel(x, y, image.getRGB(x, y));
		}
		// The previous frame's texture is released before the new one is registered, so at most
		// one texture is held.
		if (texture != null) Minecraft.getInstance().getTextureManager().release(texture);
		// Each load registers under a fresh id.
		texture = Identifier.fromNamespaceAndPath("photochat", "runtime/full_media_" + System.nanoTime());
		Minecraft.getInstance().getTextureManager().register(texture, new DynamicTexture(() -> "PhotoChat full media", nativeImage));
		// The decoded frame's size drives the fit scale and the blit.
		frameWidth = image.getWidth();
		frameHeight = image.getHeight();
		loadedFrame = frame;
	}

	@Override
	public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
		// Unlike the book viewer, zoom is about the screen centre, and the offsets are not
		// rescaled.
		zoom = Math.max(0.25F, Math.min(scrollY > 0 ? zoom * 1.18F : zoom / 1.18F, 8F));
		return true;
	}

	@Override
	public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
		if (event.button() == 0 && seekAt(event.x(), event.y())) return true;
		// Clicks outside the bar, or with other buttons, go to the default handling.
		return super.mouseClicked(event, doubleClick);
	}

	private boolean seekAt(double mouseX, double mouseY) {
		if (frames.isEmpty()) return false;
		int left = 16;
		int top = this.height - 28;
		int barWidth = this.width - 32;
		// The hit area runs from height-28 to height-10, taller than the 6 px bar drawn at
		// height-24.
		if (mouseX < left || mouseX > left + barWidth || mouseY < top || mouseY > top + 18) return false;
		float progress = (float) ((mouseX - left) / barWidth);
		// Example: width 432 gives barWidth 400. A click at x = 216 gives 0.5, and with 31 frames
		// that seeks to round(15) = 15.
		seekTo(Math.round(progress * (frames.size() - 1)));
		return true;
	}

	@Override
	public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
		if (event.button() == 0) {
			offsetX += (float) dragX;
			offsetY += (float) dragY;
			return true;
		}
		return super.mouseDragged(event, dragX, dragY);
	}

	@Override
	public boolean keyPressed(KeyEvent event) {
		if (event.key() == GLFW.GLFW_KEY_R) {
			zoom = 1F;
			offsetX = 0F;
			offsetY = 0F;
			return true;
		}
		if (event.key() == GLFW.GLFW_KEY_SPACE) {
			togglePause();
			return true;
		}
		// Arrows jump FPS × 5 = 75 frames, five seconds.
		if (event.key() == GLFW.GLFW_KEY_LEFT) {
			// seekTo clamps, so seeking back from frame 10 lands on 0 rather than wrapping.
			seekTo(currentFrame() - FPS * 5);
			return true;
		}
		if (event.key() == GLFW.GLFW_KEY_RIGHT) {
			seekTo(currentFrame() + FPS * 5);
			return true;
		}
		return super.keyPressed(event);
	}

	private void togglePause() {
		if (frames.isEmpty()) return;
		if (paused) {
			// The start time is rebuilt so currentFrame resumes at pausedFrame. pausedFrame 30
			// sets the start 2000 ms back, and 2000 * 15 / 1000 = 30.
			playbackStartMs = System.currentTimeMillis() - pausedFrame * 1000L / FPS;
			paused = false;
		} else {
			// The frame on screen is frozen.
			pausedFrame = currentFrame();
			paused = true;
		}
	}

	private void seekTo(int frame) {
		if (frames.isEmpty()) return;
		int target = Math.max(0, Math.min(frame, frames.size() - 1));
		pausedFrame = target;
		// Both the paused frame and the start time are set, so the seek holds in either state.
		playbackStartMs = System.currentTimeMillis() - target * 1000L / FPS;
		// While playing, clearing loadedFrame forces the next render to decode the target even if
		// its index matches the loaded one.
		if (!paused) loadedFrame = -1;
	}

	@Override
	public void removed() {
		// Frees the last frame's texture when the screen closes, and deletes the frame files once
		// extraction is done, so the temporary directory is empty when it is deleted at exit.
		if (texture != null) Minecraft.getInstance().getTextureManager().release(texture);
		// This runs once extraction ends, even if that happens after the screen has closed.
		framesFuture.thenAccept(list -> list.forEach(frame -> frame.toFile().delete()));
		super.removed();
	}

	@Override
	public boolean isPauseScreen() { return false; }
}
