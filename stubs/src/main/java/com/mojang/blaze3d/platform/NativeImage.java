// Stand-in for Minecraft's NativeImage: ARGB pixels kept in a BufferedImage.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;

public class NativeImage implements AutoCloseable {
    private final int width;
    private final int height;
    private volatile BufferedImage image;

    /**
     * useCalloc is ignored: pixels always start zeroed, while Minecraft leaves them uninitialised
     * when it is false.
     */
    public NativeImage(int width, int height, boolean useCalloc) {
        this.width = width;
        this.height = height;
        this.image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void setPixel(int x, int y, int argb) {
        open().setRGB(x, y, argb);
    }

    /** The backing image, or null once closed. */
    public BufferedImage image() {
        return image;
    }

    @Override
    public void close() {
        image = null;
    }

    private BufferedImage open() {
        BufferedImage current = image;
        if (current == null) {
            throw new IllegalStateException("NativeImage is closed");
        }
        return current;
    }
}
