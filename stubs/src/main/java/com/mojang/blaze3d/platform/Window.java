// Stand-in for Minecraft's Window: the GUI-scaled size and the keys held down.
package com.mojang.blaze3d.platform;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class Window {
    private final int guiScaledWidth;
    private final int guiScaledHeight;
    private final Set<Integer> keysDown = ConcurrentHashMap.newKeySet();

    public Window(int guiScaledWidth, int guiScaledHeight) {
        this.guiScaledWidth = guiScaledWidth;
        this.guiScaledHeight = guiScaledHeight;
    }

    public int getGuiScaledWidth() {
        return guiScaledWidth;
    }

    public int getGuiScaledHeight() {
        return guiScaledHeight;
    }

    public void setKeyDown(int key, boolean down) {
        if (down) {
            keysDown.add(key);
        } else {
            keysDown.remove(key);
        }
    }

    /**
     * Reads the set that setKeyDown fills; Minecraft instead asks GLFW for the key's current
     * state.
     */
    boolean isKeyDown(int key) {
        return keysDown.contains(key);
    }
}
