// Stand-in for Minecraft's BookSignScreen: signs the book's pages, or cancels back to the editor.
package net.minecraft.client.gui.screens.inventory;

import java.util.List;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class BookSignScreen extends Screen {
    private final BookEditScreen bookEditScreen;
    private final List<String> pages;

    public BookSignScreen(BookEditScreen bookEditScreen, List<String> pages) {
        super(Component.literal("Sign Book"));
        this.bookEditScreen = bookEditScreen;
        this.pages = pages;
    }

    @Override
    protected void init() {
        // There is no title field, so signing sends the pages untitled, where Minecraft requires a
        // title first.
        addRenderableWidget(Button.builder(Component.literal("Sign and Close"), button -> {
            minecraft.bookOutput.accept(true, List.copyOf(pages));
            onClose();
        }).bounds(width / 2 - 100, 196, 98, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Cancel"), button -> minecraft.setScreen(bookEditScreen))
            .bounds(width / 2 + 2, 196, 98, 20).build());
    }
}
