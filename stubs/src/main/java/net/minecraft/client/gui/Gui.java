// Stand-in for Minecraft's Gui: the in-game HUD's chat and its tick count.
package net.minecraft.client.gui;

import java.util.function.Consumer;

import net.minecraft.client.gui.components.ChatComponent;

public class Gui {
    private final ChatComponent chat;
    private int guiTicks;

    public Gui(Consumer<String> chatOutput) {
        this.chat = new ChatComponent(this, chatOutput);
    }

    public ChatComponent getChat() {
        return chat;
    }

    public int getGuiTicks() {
        return guiTicks;
    }

    public void tick() {
        guiTicks++;
    }
}
