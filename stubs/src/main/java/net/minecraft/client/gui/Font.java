// Stand-in for Minecraft's Font: measures and draws text with a java.awt.Font.
package net.minecraft.client.gui;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

public class Font {
    private static final int[] CHAT_COLORS = {
        0x000000, 0x0000AA, 0x00AA00, 0x00AAAA, 0xAA0000, 0xAA00AA, 0xFFAA00, 0xAAAAAA,
        0x555555, 0x5555FF, 0x55FF55, 0x55FFFF, 0xFF5555, 0xFF55FF, 0xFFFF55, 0xFFFFFF
    };
    /**
     * Widths come from Java's 8-point sans-serif font rather than Minecraft's glyph advances, so
     * they need not match the game's widths.
     */
    private static final java.awt.Font AWT_FONT = new java.awt.Font(java.awt.Font.SANS_SERIF, java.awt.Font.PLAIN, 8);
    private static final FontMetrics METRICS;

    static {
        Graphics2D scratch = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
        METRICS = scratch.getFontMetrics(AWT_FONT);
        scratch.dispose();
    }

    public int width(String text) {
        return text == null ? 0 : METRICS.stringWidth(strip(text));
    }

    /** Draws text with its baseline at baselineY; dim darkens every colour (for the shadow). */
    void draw(Graphics2D g, String text, int x, int baselineY, int argb, boolean dim) {
        if (text == null || text.isEmpty()) {
            return;
        }
        g.setFont(AWT_FONT);
        int alpha = argb & 0xFF000000;
        int color = argb;
        StringBuilder run = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\u00a7' && i + 1 < text.length()) {
                x = drawRun(g, run, x, baselineY, color, dim);
                char code = Character.toLowerCase(text.charAt(++i));
                int index = Character.digit(code, 16);
                // Codes other than colours and the reset code are skipped with no effect, whereas
                // Minecraft also applies bold, italic and its other styles.
                if (index >= 0) {
                    color = alpha | CHAT_COLORS[index];
                } else if (code == 'r') {
                    color = argb;
                }
            } else {
                run.append(c);
            }
        }
        drawRun(g, run, x, baselineY, color, dim);
    }

    private static int drawRun(Graphics2D g, StringBuilder run, int x, int baselineY, int argb, boolean dim) {
        if (run.length() == 0) {
            return x;
        }
        String s = run.toString();
        run.setLength(0);
        if (dim) {
            argb = (argb & 0xFF000000) | ((argb & 0xFCFCFC) >> 2);
        }
        g.setColor(new Color(argb, true));
        g.drawString(s, x, baselineY);
        return x + METRICS.stringWidth(s);
    }

    private static String strip(String text) {
        if (text.indexOf('\u00a7') < 0) {
            return text;
        }
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\u00a7' && i + 1 < text.length()) {
                i++;
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }
}
