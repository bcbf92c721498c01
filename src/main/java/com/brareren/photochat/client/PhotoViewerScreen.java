/*
 * Shows a ChatPhoto full-screen, scaled to fit the window under a title with the sender and, for
 * videos, the duration. zoom, offsetX and offsetY hold the view: scrolling and left-dragging
 * change them, R resets them, and each render reads them to place the image. The game keeps
 * running while it is open.
 */
package com.brareren.photochat.client;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

public class PhotoViewerScreen extends Screen {
    private final ChatPhoto photo;
    /**
     * Scale applied on top of the fit scale, kept within 0.25 to 8 by mouseScrolled.
     */
    private float zoom = 1.0f;
    private float offsetX;
    private float offsetY;

    public PhotoViewerScreen(ChatPhoto photo) {
        super(Component.literal("PhotoChat"));
        this.photo = photo;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        this.extractTransparentBackground(graphics);
        int mediaWidth = photo.fullWidth;
        int mediaHeight = photo.fullHeight;
        // Example: an 800x600 image in a 400x300 window gives min(368/800, 252/600) = 0.42, drawn
        // as 336x252 at zoom 1.
        float fit = Math.min((this.width - 32.0f) / mediaWidth, (this.height - 48.0f) / mediaHeight);
        // Never upscales past native size; the 0.05 floor and the 1 px minimums below keep small
        // windows from collapsing the image.
        fit = Math.max(0.05f, Math.min(fit, 1.0f));
        int renderWidth = Math.max(1, Math.round(mediaWidth * fit * zoom));
        int renderHeight = Math.max(1, Math.round(mediaHeight * fit * zoom));
        int x = Math.round((this.width - renderWidth) / 2.0f + offsetX);
        int y = Math.round((this.height - renderHeight) / 2.0f + offsetY);

        graphics.fill(x - 3, y - 18, x + renderWidth + 3, y + renderHeight + 3, 0xCC000000);
        String title = photo.video ? "PhotoChat video: " : "PhotoChat: ";
        String duration = photo.durationText();
        if (!duration.isBlank()) {
            title += "[" + duration + "] ";
        }
        title += photo.sender;
        graphics.text(this.font, title, x, y - 14, 0xFFE0FFFF, true);
        // If the texture cannot be used, an error line replaces the image.
        try {
            graphics.blit(RenderPipelines.GUI_TEXTURED, photo.viewerTexture(), x, y, 0.0f, 0.0f, renderWidth, renderHeight, mediaWidth, mediaHeight, mediaWidth, mediaHeight);
        } catch (Exception error) {
            graphics.text(this.font, "Не удалось открыть текстуру медиа", x, y, 0xFFFF5555, true);
        }

        String hint = "Колесо: зум  |  ЛКМ: двигать  |  R: сброс  |  Esc: закрыть";
        graphics.text(this.font, hint, 8, this.height - 14, 0xFFE0E0E0, true);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        float oldZoom = zoom;
        // Each wheel notch scales by 1.18; a zero scrollY leaves zoom unchanged.
        if (scrollY > 0) {
            zoom *= 1.18f;
        } else if (scrollY < 0) {
            zoom /= 1.18f;
        }
        zoom = Math.max(0.25f, Math.min(zoom, 8.0f));
        // Keep the point under the cursor fixed while zooming
        float factor = zoom / oldZoom;
        // Example: offset 0, cursor 50 px right of centre, zoom 1 to 1.18 gives (0 - 50) * 1.18 +
        // 50 = -9, so a point 50 px from the image centre is now 59 px from it and still under the
        // cursor.
        offsetX = (float) ((offsetX - (mouseX - this.width / 2.0)) * factor + (mouseX - this.width / 2.0));
        offsetY = (float) ((offsetY - (mouseY - this.height / 2.0)) * factor + (mouseY - this.height / 2.0));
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
            zoom = 1.0f;
            offsetX = 0;
            offsetY = 0;
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
