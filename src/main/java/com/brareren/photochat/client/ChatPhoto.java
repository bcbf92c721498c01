package com.brareren.photochat.client;

import com.brareren.photochat.net.PhotoPayload;
import com.mojang.blaze3d.platform.NativeImage;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.chat.GuiMessage;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

import org.w3c.dom.NodeList;

/**
 * One media message in the chat. Frames are decoded once at full size. The chat texture is a copy
 * scaled to fit 220×132 and the viewer texture is full size; both are registered on demand.
 */
public final class ChatPhoto {
	private static final AtomicLong NEXT_ID = new AtomicLong();
	public final String sender, fileName;
	public final boolean video, gifPreview, animated;
	// Size of the chat texture, and of the decoded image shown by the viewer.
	public final int width, height;
	public final int fullWidth, fullHeight;
	public boolean hidden;
	public GuiMessage chatMessage, spacerMessage;
	// The drawn rectangle clipped to the chat, set by PhotoChatClient.renderChatPhotos every frame.
	public int x, y, renderWidth, renderHeight;
	private final int durationMs;
	private final BufferedImage[] frames, chatFrames;
	// frameEnds[i] is the time in ms since the loop start at which frame i ends.
	private final long[] frameEnds;
	private final long uniqueId = NEXT_ID.incrementAndGet();
	private final Slot chat = new Slot(), viewer = new Slot();
	private boolean closed;

	private ChatPhoto(PhotoPayload payload, List<BufferedImage> frames, List<Integer> delays) {
		this.sender = payload.senderName();
		this.fileName = payload.fileName();
		this.video = payload.mime().startsWith("video/");
		this.gifPreview = payload.mime().equals("image/gif-preview");
		this.animated = payload.mime().equals("image/gif") && frames.size() > 1;
		this.durationMs = payload.durationMs();
		this.frames = frames.toArray(BufferedImage[]::new);
		this.fullWidth = this.frames[0].getWidth();
		this.fullHeight = this.frames[0].getHeight();
		// Same fit as the chat preview, never upscaling: 1920×1080 gives 220×124.
		float scale = Math.min(1.0F, Math.min(220.0F / fullWidth, 132.0F / fullHeight));
		this.width = Math.max(1, Math.round(fullWidth * scale));
		this.height = Math.max(1, Math.round(fullHeight * scale));
		this.chatFrames = new BufferedImage[this.frames.length];
		for (int i = 0; i < chatFrames.length; i++) {
			chatFrames[i] = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
			Graphics2D graphics = chatFrames[i].createGraphics();
			graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
			graphics.drawImage(this.frames[i], 0, 0, width, height, null);
			graphics.dispose();
		}
		this.frameEnds = new long[delays.size()];
		long end = 0;
		for (int i = 0; i < frameEnds.length; i++) frameEnds[i] = end += delays.get(i);
	}

	public static ChatPhoto create(PhotoPayload payload) throws IOException {
		List<BufferedImage> frames = new ArrayList<>();
		List<Integer> delays = new ArrayList<>();
		try (ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(payload.image()))) {
			ImageReader reader = ImageIO.getImageReaders(in).next();
			try {
				reader.setInput(in);
				// Only "image/gif" animates; a GIF preview or a video poster is a still image.
				if (payload.mime().equals("image/gif") && reader.getFormatName().equalsIgnoreCase("gif")) {
					readGif(reader, frames, delays);
				} else {
					frames.add(reader.read(0));
				}
			} finally {
				reader.dispose();
			}
		} catch (RuntimeException error) {
			// Unknown formats and broken files make ImageIO throw unchecked exceptions.
			throw new IOException("Unsupported or broken image", error);
		}
		return new ChatPhoto(payload, frames, delays);
	}

	// Composes every frame onto the logical screen, honouring its position and disposal method.
	private static void readGif(ImageReader reader, List<BufferedImage> frames, List<Integer> delays) throws IOException {
		IIOMetadataNode stream = (IIOMetadataNode) reader.getStreamMetadata().getAsTree("javax_imageio_gif_stream_1.0");
		// The screen grows to the first frame when that is larger, which also covers a 0×0 screen.
		// A GIF without frames fails here with an IndexOutOfBoundsException.
		int screenWidth = Math.max(number(stream, "LogicalScreenDescriptor", "logicalScreenWidth"), reader.getWidth(0));
		int screenHeight = Math.max(number(stream, "LogicalScreenDescriptor", "logicalScreenHeight"), reader.getHeight(0));
		BufferedImage canvas = new BufferedImage(screenWidth, screenHeight, BufferedImage.TYPE_INT_ARGB);
		for (int i = 0, count = reader.getNumImages(true); i < count; i++) {
			IIOMetadataNode meta = (IIOMetadataNode) reader.getImageMetadata(i).getAsTree("javax_imageio_gif_image_1.0");
			String disposal = attribute(meta, "GraphicControlExtension", "disposalMethod");
			int left = number(meta, "ImageDescriptor", "imageLeftPosition");
			int top = number(meta, "ImageDescriptor", "imageTopPosition");
			BufferedImage image = reader.read(i);
			BufferedImage previous = disposal.equals("restoreToPrevious") ? copy(canvas) : null;
			Graphics2D graphics = canvas.createGraphics();
			graphics.drawImage(image, left, top, null);
			frames.add(copy(canvas));
			if (disposal.equals("restoreToBackgroundColor")) {
				// Clears to transparent, as browsers do, rather than to the background colour.
				graphics.setComposite(AlphaComposite.Clear);
				graphics.fillRect(left, top, image.getWidth(), image.getHeight());
			}
			graphics.dispose();
			if (previous != null) canvas = previous;
			// delayTime is in 1/100 s. 0 and 1 (10 ms) are played at 100 ms, like browsers do.
			int delay = number(meta, "GraphicControlExtension", "delayTime") * 10;
			delays.add(delay <= 10 ? 100 : delay);
		}
	}

	public Identifier texture() throws IOException {
		return chat.show(chatFrames, "chat_");
	}

	public Identifier viewerTexture() throws IOException {
		return viewer.show(frames, "viewer_");
	}

	// Frees only the chat texture; the next texture() call registers it again.
	public void releaseTexture() {
		chat.release();
	}

	public void close() {
		closed = true;
		chat.release();
		viewer.release();
	}

	// Hit test against the clipped rectangle drawn this frame. A 0 width or height matches nothing.
	public boolean contains(double mouseX, double mouseY) {
		return mouseX >= x && mouseX < x + renderWidth && mouseY >= y && mouseY < y + renderHeight;
	}

	public String durationText() {
		// 90,500 ms is shown as "1:30".
		if (durationMs <= 0) return "";
		int seconds = durationMs / 1000;
		return seconds / 60 + ":" + String.format("%02d", seconds % 60);
	}

	private int currentFrame() {
		if (!animated) return 0;
		// Both textures follow the wall clock, so the chat and the viewer show the same frame.
		long time = System.currentTimeMillis() % frameEnds[frameEnds.length - 1];
		int frame = 0;
		while (time >= frameEnds[frame]) frame++;
		return frame;
	}

	// An attribute of the first node with that name in a metadata tree, or "" when there is none.
	private static String attribute(IIOMetadataNode tree, String node, String name) {
		NodeList nodes = tree.getElementsByTagName(node);
		return nodes.getLength() == 0 ? "" : ((IIOMetadataNode) nodes.item(0)).getAttribute(name);
	}

	private static int number(IIOMetadataNode tree, String node, String name) {
		String value = attribute(tree, node, name);
		return value.isEmpty() ? 0 : Integer.parseInt(value);
	}

	private static BufferedImage copy(BufferedImage image) {
		return new BufferedImage(image.getColorModel(), image.copyData(null), image.isAlphaPremultiplied(), null);
	}

	private static void write(BufferedImage image, NativeImage pixels) {
		for (int y = 0; y < image.getHeight(); y++) {
			for (int x = 0; x < image.getWidth(); x++) pixels.setPixel(x, y, image.getRGB(x, y));
		}
	}

	// One registered texture (chat or viewer) and the frame its pixels currently hold.
	private final class Slot {
		private Identifier id;
		private DynamicTexture texture;
		private int frame = -1;

		private Identifier show(BufferedImage[] images, String prefix) throws IOException {
			if (closed) throw new IOException("Photo is closed");
			int current = currentFrame();
			if (id == null) {
				// The pixels are filled before the texture is made, since it uploads them at once.
				NativeImage pixels = new NativeImage(images[current].getWidth(), images[current].getHeight(), false);
				write(images[current], pixels);
				texture = new DynamicTexture(() -> "PhotoChat " + prefix + uniqueId, pixels);
				id = Identifier.fromNamespaceAndPath("photochat", "runtime/" + prefix + uniqueId);
				Minecraft.getInstance().getTextureManager().register(id, texture);
			} else if (current != frame) {
				write(images[current], texture.getPixels());
				texture.upload();
			}
			frame = current;
			return id;
		}

		private void release() {
			if (id != null) Minecraft.getInstance().getTextureManager().release(id);
			id = null;
		}
	}
}
