// Stand-in for Minecraft's DynamicTexture: holds a NativeImage read at draw time.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;
import java.util.function.Supplier;

public class DynamicTexture extends AbstractTexture {
    private final Supplier<String> label;
    private final NativeImage pixels;

    public DynamicTexture(Supplier<String> label, NativeImage pixels) {
        this.label = label;
        this.pixels = pixels;
    }

    public NativeImage getPixels() {
        return pixels;
    }

    public void upload() {
        // Nothing to send anywhere: the renderer reads the pixels when it draws.
    }

    @Override
    public void close() {
        if (pixels != null) {
            pixels.close();
        }
    }
}
