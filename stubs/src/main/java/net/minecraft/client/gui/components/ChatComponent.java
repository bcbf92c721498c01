// Stand-in for Minecraft's ChatComponent: chat history, display lines (newest at index 0), scrolling, drawing.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.multiplayer.chat.GuiMessage;
import net.minecraft.network.chat.Component;

public class ChatComponent {
    /**
     * The size is fixed here rather than read from the chat width and height options as in
     * Minecraft, where focused and unfocused chat differ in height.
     */
    private static final int WIDTH = 320;
    private static final int HEIGHT = 180;

    private final Gui gui;
    private final Consumer<String> output;
    private final List<GuiMessage> allMessages = new ArrayList<>();
    private final List<GuiMessage.Line> trimmedMessages = new ArrayList<>();
    private int chatScrollbarPos;

    public ChatComponent(Gui gui, Consumer<String> output) {
        this.gui = gui;
        this.output = output;
    }

    /**
     * Lines split only at newlines and are never wrapped to the chat width, and neither list is
     * capped, whereas Minecraft wraps each message and keeps at most 100.
     */
    public void addClientSystemMessage(Component message) {
        GuiMessage entry = new GuiMessage(gui.getGuiTicks(), message);
        allMessages.add(0, entry);
        // The first line ends up at the highest index of the message's lines.
        for (String line : message.formatted().split("\n", -1)) {
            trimmedMessages.add(0, new GuiMessage.Line(entry, line));
        }
        output.accept(message.getString());
    }

    public int getLinesPerPage() {
        return HEIGHT / lineHeight();
    }

    public boolean isChatFocused() {
        return Minecraft.getInstance().screen instanceof ChatScreen;
    }

    public void scrollChat(int lines) {
        chatScrollbarPos = Math.max(0, Math.min(chatScrollbarPos + lines, trimmedMessages.size() - getLinesPerPage()));
    }

    public void extractRenderState(GuiGraphicsExtractor graphics, int ticks, DisplayMode displayMode) {
        Minecraft minecraft = Minecraft.getInstance();
        if (!minecraft.options.hideGui) {
            double scale = minecraft.options.chatScale().get();
            int lineHeight = lineHeight();
            int bottom = (int) Math.floor((graphics.guiHeight() - 40) / scale);
            int visible = Math.min(trimmedMessages.size() - chatScrollbarPos, getLinesPerPage());
            for (int i = 0; i < visible; i++) {
                GuiMessage.Line line = trimmedMessages.get(chatScrollbarPos + i);
                double opacity = 1.0;
                if (displayMode == DisplayMode.UNFOCUSED) {
                    double fade = Math.max(0.0, Math.min(1.0, (1.0 - (ticks - line.parent().addedTime()) / 200.0) * 10.0));
                    opacity = fade * fade;
                }
                int top = (int) Math.round((bottom - (i + 1) * lineHeight) * scale);
                if (opacity > 0.0) {
                    graphics.fill(0, top, (int) Math.round((WIDTH + 8) * scale), (int) Math.round(top + lineHeight * scale), (int) (128 * opacity) << 24);
                    graphics.text(minecraft.font, line.text(), (int) Math.round(4 * scale), top + 1, (int) (255 * opacity) << 24 | 0xFFFFFF, true);
                }
            }
        }
    }

    private int lineHeight() {
        return (int) (9.0 * (Minecraft.getInstance().options.chatLineSpacing().get() + 1.0));
    }

    public enum DisplayMode {
        FOCUSED,
        UNFOCUSED
    }
}
