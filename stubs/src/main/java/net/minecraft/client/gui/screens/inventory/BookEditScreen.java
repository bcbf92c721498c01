// Stand-in for Minecraft's BookEditScreen: a writable book's pages, page turning, Sign (opens BookSignScreen) and Done.
package net.minecraft.client.gui.screens.inventory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

public class BookEditScreen extends Screen {
    private final List<String> pages;
    private int currentPage;
    private MultiLineEditBox page;

    public BookEditScreen(List<String> pages) {
        super(Component.literal("Book"));
        this.pages = new ArrayList<>(pages.isEmpty() ? List.of("") : pages);
    }

    // The Sign handler must stay the fourth lambda of this class (lambda$init$3).
    @Override
    protected void init() {
        int left = (width - 192) / 2;
        page = addRenderableWidget(new MultiLineEditBox(left + 36, 34, 114, 128));
        page.setValue(pages.get(currentPage), false);
        page.setValueListener(value -> pages.set(currentPage, value));
        setFocused(page);
        addRenderableWidget(Button.builder(Component.literal("<"), button -> turnPage(-1)).bounds(left + 43, 170, 23, 13).build());
        addRenderableWidget(Button.builder(Component.literal(">"), button -> turnPage(1)).bounds(left + 126, 170, 23, 13).build());
        addRenderableWidget(Button.builder(Component.literal("Sign"), button -> minecraft.setScreen(new BookSignScreen(this, pages)))
            .bounds(width / 2 - 100, 196, 98, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Done"), button -> {
            saveChanges();
            onClose();
        }).bounds(width / 2 + 2, 196, 98, 20).build());
    }

    /**
     * Turning stops at the last page and never adds one, whereas Minecraft appends an empty page
     * when turning past the end, up to its page limit.
     */
    private void turnPage(int delta) {
        currentPage = Math.max(0, Math.min(currentPage + delta, pages.size() - 1));
        page.setValue(pages.get(currentPage), false);
    }

    private void saveChanges() {
        minecraft.bookOutput.accept(false, List.copyOf(pages));
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        return super.keyPressed(event);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        int left = (width - 192) / 2;
        graphics.fill(left, 2, left + 192, 194, 0xFFF0E6C8);
        String number = (currentPage + 1) + "/" + pages.size();
        graphics.text(font, number, left + 150 - font.width(number), 18, 0xFF000000, false);
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }
}
