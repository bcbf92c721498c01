// Stand-in for Minecraft's GuiMessage: a chat message and its display lines.
package net.minecraft.client.multiplayer.chat;

import net.minecraft.network.chat.Component;

public record GuiMessage(int addedTime, Component content) {
    public record Line(GuiMessage parent, String text) {
    }
}
