/*
 * Full-screen viewer for a book image, named by a source string and drawn through
 * BookImageRenderer. Zoom and pan offsets live in the screen and persist across frames. The scroll
 * wheel, a left-button drag and the R key change them. Closing returns to the parent screen, and
 * the game is not paused while the viewer is open.
 */
package com.brareren.photochat.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

public class BookImageViewerScreen extends Screen {
	private final String source;
	private final Screen parent;
	/**
	 * Zoom is multiplied on top of the fit scale. Offsets are in screen pixels relative to the
	 * centred position.
	 */
	private float zoom = 1.0F;
	private float offsetX;
	private float offsetY;

	public BookImageViewerScreen(String source, Screen parent) {
		super(Component.literal("PhotoChat book image"));
		this.source = source;
		this.parent = parent;
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
		this.extractTransparentBackground(graphics);
		int sourceWidth = BookImageRenderer.fullWidth(source);
		int sourceHeight = BookImageRenderer.fullHeight(source);
		// The image is fitted inside the screen minus 32 px across and 48 px down, which leaves
		// room for the caption and help line. It is never enlarged past 1 and never shrunk below
		// 0.05. Example: a 1000x500 image on a 432x248 screen gives min(400/1000, 200/500) = 0.4,
		// so it is drawn 400x200 at zoom 1.
		float fit = Math.min((this.width - 32F) / sourceWidth, (this.height - 48F) / sourceHeight);
		fit = Math.max(0.05F, Math.min(fit, 1.0F));
		int drawWidth = Math.max(1, Math.round(sourceWidth * fit * zoom));
		int drawHeight = Math.max(1, Math.round(sourceHeight * fit * zoom));
		int x = Math.round((this.width - drawWidth) / 2F + offsetX);
		int y = Math.round((this.height - drawHeight) / 2F + offsetY);

		// The backdrop reaches 18 px above the image so that the caption sits on it.
		graphics.fill(x - 3, y - 18, x + drawWidth + 3, y + drawHeight + 3, 0xCC000000);
		graphics.text(this.font, "PhotoChat: картинка из книги", x, y - 14, 0xFFE0FFFF, true);
		BookImageRenderer.drawFull(graphics, source, x, y, drawWidth, drawHeight);
		graphics.text(this.font, "Колесо: зум  |  ЛКМ: двигать  |  R: сброс  |  Esc: закрыть", 8,
			this.height - 14, 0xFFE0E0E0, true);
	}

	@Override
	public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
		float prev = zoom;
		// Each wheel notch multiplies or divides by 1.18, and the result is clamped to [0.25, 8].
		zoom = scrollY > 0 ? zoom * 1.18F : zoom / 1.18F;
		zoom = Math.max(0.25F, Math.min(zoom, 8F));
		// The factor is taken after clamping, so at a limit it is 1 and the offset stays put.
		// Example: cursor 100 px right of centre, offset 0, factor 1.18 gives (0 - 100) * 1.18 +
		// 100 = -18.
		float factor = zoom / prev;
		// Keep the point under the cursor fixed while zooming
		offsetX = (float) ((offsetX - (mouseX - this.width / 2D)) * factor + (mouseX - this.width / 2D));
		offsetY = (float) ((offsetY - (mouseY - this.height / 2D)) * factor + (mouseY - this.height / 2D));
		return true;
	}

	@Override
	public boolean mouseDragged(MouseButtonEvent event, double deltaX, double deltaY) {
		// Only the left button (0) pans. Other buttons go to the default handling.
		if (event.button() == 0) {
			offsetX += (float) deltaX;
			offsetY += (float) deltaY;
			return true;
		}
		return super.mouseDragged(event, deltaX, deltaY);
	}

	@Override
	public boolean keyPressed(KeyEvent event) {
		// R resets zoom and pan.
		if (event.key() == GLFW.GLFW_KEY_R) {
			zoom = 1F;
			offsetX = 0F;
			offsetY = 0F;
			return true;
		}
		return super.keyPressed(event);
	}

	@Override
	public boolean isPauseScreen() { return false; }

	@Override
	public void onClose() {
		// Closing reopens the parent screen rather than leaving the GUI.
		Minecraft.getInstance().setScreen(parent);
	}
}
