// Stand-in for Minecraft's KeyEvent: a GLFW key code with its modifier bits.
package net.minecraft.client.input;

public record KeyEvent(int key, int scancode, int modifiers) {
    public boolean hasControlDown() {
        return (modifiers & 2) != 0;
    }
}
