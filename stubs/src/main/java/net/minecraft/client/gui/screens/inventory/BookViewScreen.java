// Stand-in for Minecraft's BookViewScreen: shows a written book's page.
package net.minecraft.client.gui.screens.inventory;

import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class BookViewScreen extends Screen {
    private final BookAccess bookAccess;
    private int currentPage;

    public BookViewScreen(BookAccess bookAccess) {
        super(Component.literal("Book"));
        this.bookAccess = bookAccess;
    }

    @Override
    protected void init() {
        // Only a Done button is added and currentPage never changes, so only the first page shows,
        // while Minecraft's viewer turns pages.
        addRenderableWidget(Button.builder(Component.literal("Done"), button -> onClose()).bounds(width / 2 - 100, 196, 200, 20).build());
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        int left = (width - 192) / 2;
        graphics.fill(left, 2, left + 192, 194, 0xFFF0E6C8);
        if (currentPage < bookAccess.getPageCount()) {
            String[] lines = bookAccess.getPage(currentPage).getString().split("\n", -1);
            for (int i = 0; i < lines.length && i < 14; i++) {
                graphics.text(font, lines[i], left + 36, 34 + i * 9, 0xFF000000, false);
            }
        }
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }

    public record BookAccess(List<Component> pages) {
        public int getPageCount() {
            return pages.size();
        }

        public Component getPage(int page) {
            return pages.get(page);
        }
    }
}
