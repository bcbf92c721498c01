// Stand-in for Minecraft's GUI drawing: draws into a BufferedImage.
package net.minecraft.client.gui;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.NativeImage;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.RescaleOp;
import java.util.ArrayDeque;
import java.util.Deque;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.Identifier;

/** Draws onto a TYPE_INT_ARGB image that starts fully transparent. */
public class GuiGraphicsExtractor {
    private static final int BASELINE = 7;

    private final int guiWidth;
    private final int guiHeight;
    private final TextureManager textures;
    private final BufferedImage image;
    private final Deque<Rectangle> scissors = new ArrayDeque<>();

    public GuiGraphicsExtractor(int guiWidth, int guiHeight, TextureManager textures) {
        this.guiWidth = guiWidth;
        this.guiHeight = guiHeight;
        this.textures = textures;
        this.image = new BufferedImage(guiWidth, guiHeight, BufferedImage.TYPE_INT_ARGB);
    }

    public BufferedImage image() {
        return image;
    }

    public int guiWidth() {
        return guiWidth;
    }

    public int guiHeight() {
        return guiHeight;
    }

    public void fill(int x1, int y1, int x2, int y2, int argb) {
        int left = Math.min(x1, x2);
        int top = Math.min(y1, y2);
        Graphics2D g = graphics();
        try {
            g.setColor(new Color(argb, true));
            g.fillRect(left, top, Math.max(x1, x2) - left, Math.max(y1, y2) - top);
        } finally {
            g.dispose();
        }
    }

    public void text(Font font, String text, int x, int y, int argb, boolean shadow) {
        Graphics2D g = graphics();
        try {
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            if (shadow) {
                font.draw(g, text, x + 1, y + 1 + BASELINE, argb, true);
            }
            font.draw(g, text, x, y + BASELINE, argb, false);
        } finally {
            g.dispose();
        }
    }

    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height,
            int regionWidth, int regionHeight, int textureWidth, int textureHeight) {
        blit(pipeline, texture, x, y, u, v, width, height, regionWidth, regionHeight, textureWidth, textureHeight, 0xFFFFFFFF);
    }

    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height,
            int regionWidth, int regionHeight, int textureWidth, int textureHeight, int color) {
        // The pipeline argument is ignored, and only a DynamicTexture that has pixels is drawn;
        // any other texture, or none, draws nothing here, unlike Minecraft, which draws from any
        // texture its manager holds.
        AbstractTexture found = texture == null ? null : textures.getTexture(texture);
        if (!(found instanceof DynamicTexture dynamic) || width <= 0 || height <= 0
                || regionWidth <= 0 || regionHeight <= 0 || textureWidth <= 0 || textureHeight <= 0) {
            return;
        }
        NativeImage pixels = dynamic.getPixels();
        BufferedImage source = pixels == null ? null : pixels.image();
        if (source == null) {
            return;
        }
        double scaleX = source.getWidth() / (double) textureWidth;
        double scaleY = source.getHeight() / (double) textureHeight;
        int sx1 = clamp((int) Math.round(u * scaleX), source.getWidth());
        int sy1 = clamp((int) Math.round(v * scaleY), source.getHeight());
        int sx2 = clamp((int) Math.round((u + regionWidth) * scaleX), source.getWidth());
        int sy2 = clamp((int) Math.round((v + regionHeight) * scaleY), source.getHeight());
        if (sx2 <= sx1 || sy2 <= sy1) {
            return;
        }
        BufferedImage region = source.getSubimage(sx1, sy1, sx2 - sx1, sy2 - sy1);
        if (color != 0xFFFFFFFF) {
            float[] factors = {
                (color >> 16 & 0xFF) / 255f, (color >> 8 & 0xFF) / 255f, (color & 0xFF) / 255f, (color >>> 24) / 255f
            };
            region = new RescaleOp(factors, new float[4], null).filter(region, null);
        }
        Graphics2D g = graphics();
        try {
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
            g.drawImage(region, x, y, x + width, y + height, 0, 0, region.getWidth(), region.getHeight(), null);
        } finally {
            g.dispose();
        }
    }

    /** Pushes a clip rectangle; it is intersected with the one already on top. */
    public void enableScissor(int x1, int y1, int x2, int y2) {
        int left = Math.min(x1, x2);
        int top = Math.min(y1, y2);
        Rectangle rect = new Rectangle(left, top, Math.max(x1, x2) - left, Math.max(y1, y2) - top);
        Rectangle outer = scissors.peek();
        if (outer != null) {
            rect = rect.intersection(outer);
            if (rect.isEmpty()) {
                rect = new Rectangle(left, top, 0, 0);
            }
        }
        scissors.push(rect);
    }

    public void disableScissor() {
        if (scissors.isEmpty()) {
            throw new IllegalStateException("Scissor stack underflow");
        }
        scissors.pop();
    }

    private Graphics2D graphics() {
        Graphics2D g = image.createGraphics();
        Rectangle clip = scissors.peek();
        if (clip != null) {
            g.setClip(clip.x, clip.y, Math.max(0, clip.width), Math.max(0, clip.height));
        }
        return g;
    }

    private static int clamp(int value, int max) {
        return Math.max(0, Math.min(value, max));
    }
}
