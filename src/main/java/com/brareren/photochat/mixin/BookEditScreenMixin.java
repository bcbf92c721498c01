/*
 * Adds image markers to the book editor: buttons insert a marker for a chosen file or a clipboard
 * URL, panel buttons adjust the newest marker, and markers can be selected, dragged, resized and
 * deleted with the mouse and the Delete key. While editing, marker text is kept out of the page
 * strings in photochat$pageMarkers, keyed by page index; photochat$syncPageMarkers moves markers
 * found in a page into that map, photochat$pageMediaText joins them back for drawing and hit
 * tests, and photochat$setPageMediaText splits an edited result again. Before saving or opening
 * the sign screen every page gets its markers merged back and the map is cleared.
 */
package com.brareren.photochat.mixin;

import com.brareren.photochat.client.BookImageCache;
import com.brareren.photochat.client.BookImageRenderer;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.BookEditScreen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.util.tinyfd.TinyFileDialogs;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(BookEditScreen.class)
public abstract class BookEditScreenMixin extends Screen {
    /**
     * Default placement and size for new markers, also applied to the newest marker on the page
     * whenever a panel button is pressed.
     */
    private int photochat$x = 8;
    private int photochat$y = 12;
    private int photochat$w = 96;
    private int photochat$h = 64;
    /**
     * Marker indexes for selection, drag and resize on the current page, or -1 for none; they
     * count markers in the merged page text.
     */
    private int photochat$selected = -1;
    private int photochat$dragging = -1;
    private int photochat$resizing = -1;
    /**
     * Nonzero handle code from BookImageRenderer.resizeHandleAt while a resize is in progress, 0
     * otherwise.
     */
    private int photochat$resizeHandle;
    /**
     * Cursor position relative to the marker box's top-left corner when a drag starts, so the box
     * does not jump to the cursor.
     */
    private int photochat$dragOffsetX;
    private int photochat$dragOffsetY;
    /**
     * Newline-separated markers per page index; holding them here keeps them out of the edit box
     * so typing cannot break them.
     */
    private final Map<Integer, String> photochat$pageMarkers = new HashMap<>();

    protected BookEditScreenMixin(Component title) {
        super(title);
    }

    @Inject(method = "init", at = @At("TAIL"))
    private void photochat$addBookMediaControls(CallbackInfo ci) {
        int panelX = photochat$panelX();
        int y = 36;
        this.addRenderableWidget(Button.builder(Component.literal("Файл"), button -> photochat$chooseFile())
                .bounds(panelX, y, 48, 20).build());
        this.addRenderableWidget(Button.builder(Component.literal("URL"), button -> photochat$insertClipboardUrl())
                .bounds(panelX + 52, y, 48, 20).build());

        // Each step is 4; the caps keep x at most 113, y at most 115, w in 1..114 and h in 1..116,
        // so no marker gets zero size.
        photochat$control(panelX, y + 28, "X-", () -> photochat$x = Math.max(0, photochat$x - 4));
        photochat$control(panelX + 26, y + 28, "X+", () -> photochat$x = Math.min(113, photochat$x + 4));
        photochat$control(panelX + 54, y + 28, "Y-", () -> photochat$y = Math.max(0, photochat$y - 4));
        photochat$control(panelX + 80, y + 28, "Y+", () -> photochat$y = Math.min(115, photochat$y + 4));
        photochat$control(panelX, y + 52, "W-", () -> photochat$w = Math.max(1, photochat$w - 4));
        photochat$control(panelX + 26, y + 52, "W+", () -> photochat$w = Math.min(114, photochat$w + 4));
        photochat$control(panelX + 54, y + 52, "H-", () -> photochat$h = Math.max(1, photochat$h - 4));
        photochat$control(panelX + 80, y + 52, "H+", () -> photochat$h = Math.min(116, photochat$h + 4));
    }

    private void photochat$control(int x, int y, String label, Runnable action) {
        this.addRenderableWidget(Button.builder(Component.literal(label), button -> {
            // The action changes the default first, then the same values are applied to the newest
            // marker.
            action.run();
            photochat$updateLastMarker();
        }).bounds(x, y, 24, 20).build());
    }

    @Inject(method = "extractRenderState", at = @At("TAIL"))
    private void photochat$renderBookImages(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick, CallbackInfo ci) {
        BookEditScreenAccessor accessor = (BookEditScreenAccessor) this;
        List<String> pages = accessor.photochat$getPages();
        int current = accessor.photochat$getCurrentPage();
        // Images draw only for a valid page index, and after the vanilla page so they sit on top.
        if (current >= 0 && current < pages.size()) {
            String pageText = photochat$pageMediaText(accessor);
            BookImageRenderer.render(graphics, pageText, graphics.guiWidth(), graphics.guiHeight());
            BookImageRenderer.renderHoverPreview(graphics, pageText, graphics.guiWidth(), graphics.guiHeight(), mouseX, mouseY);
            int[] box = BookImageRenderer.markerBox(pageText, graphics.guiWidth(), photochat$selected);
            // Four 2 px white strips outline the selected marker, with the box read as x, y,
            // width, height.
            if (box != null) {
                graphics.fill(box[0] - 2, box[1] - 2, box[0] + box[2] + 2, box[1], 0xFFFFFFFF);
                graphics.fill(box[0] - 2, box[1] + box[3], box[0] + box[2] + 2, box[1] + box[3] + 2, 0xFFFFFFFF);
                graphics.fill(box[0] - 2, box[1], box[0], box[1] + box[3], 0xFFFFFFFF);
                graphics.fill(box[0] + box[2], box[1], box[0] + box[2] + 2, box[1] + box[3], 0xFFFFFFFF);
            }
        }

        int panelX = photochat$panelX();
        int panelY = 112;
        graphics.fill(panelX - 2, panelY - 4, panelX + 102, panelY + 19, 0xAA000000);
        graphics.text(this.font, "x" + photochat$x + " y" + photochat$y, panelX + 4, panelY, 0xFFFFFFFF, true);
        graphics.text(this.font, "w" + photochat$w + " h" + photochat$h, panelX + 4, panelY + 10, 0xFFFFFFFF, true);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        BookEditScreenAccessor accessor = (BookEditScreenAccessor) this;
        String text = photochat$pageMediaText(accessor);
        int screenWidth = Minecraft.getInstance().getWindow().getGuiScaledWidth();
        // A negative index means no marker is under the cursor; the click then clears the
        // selection and goes to the vanilla handler.
        int index = BookImageRenderer.markerIndexAt(text, screenWidth, (int) event.x(), (int) event.y());
        if (index < 0) {
            photochat$selected = -1;
            return super.mouseClicked(event, doubleClick);
        }

        photochat$selected = index;
        // Right-click deletes the marker at once.
        if (event.button() == 1) {
            photochat$setPageMediaText(accessor, BookImageRenderer.deleteMarker(text, index));
            photochat$selected = -1;
            return true;
        }
        if (event.button() == 0) {
            int[] box = BookImageRenderer.markerBox(text, screenWidth, index);
            if (box != null) {
                int handle = BookImageRenderer.resizeHandleAt(text, screenWidth, index, (int) event.x(), (int) event.y());
                // A handle code other than 0 means the click hit a resize handle; otherwise the
                // click moves the marker.
                if (handle != 0) {
                    photochat$resizing = index;
                    photochat$resizeHandle = handle;
                } else {
                    photochat$dragging = index;
                    photochat$dragOffsetX = (int) event.x() - box[0];
                    photochat$dragOffsetY = (int) event.y() - box[1];
                }
            }
            // A left click on a marker is consumed even when no box is found, so the editor does
            // not also handle it.
            return true;
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double deltaX, double deltaY) {
        // Resize takes precedence if both are set; each step rewrites the markers from the cursor
        // position, not from the deltas.
        if (event.button() == 0 && (photochat$dragging >= 0 || photochat$resizing >= 0)) {
            BookEditScreenAccessor accessor = (BookEditScreenAccessor) this;
            String text = photochat$pageMediaText(accessor);
            int screenWidth = Minecraft.getInstance().getWindow().getGuiScaledWidth();
            String updated = photochat$resizing >= 0
                    ? BookImageRenderer.resizeMarker(text, screenWidth, photochat$resizing, photochat$resizeHandle, (int) event.x(), (int) event.y())
                    : BookImageRenderer.moveMarker(text, screenWidth, photochat$dragging, (int) event.x(), (int) event.y(), photochat$dragOffsetX, photochat$dragOffsetY);
            photochat$setPageMediaText(accessor, updated);
            return true;
        }
        return super.mouseDragged(event, deltaX, deltaY);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        // Releasing the left button ends any drag or resize but keeps the selection.
        if (event.button() == 0) {
            photochat$dragging = -1;
            photochat$resizing = -1;
            photochat$resizeHandle = 0;
        }
        return super.mouseReleased(event);
    }

    @Inject(method = "keyPressed", at = @At("HEAD"), cancellable = true)
    private void photochat$keyPressed(KeyEvent event, CallbackInfoReturnable<Boolean> cir) {
        BookEditScreenAccessor accessor = (BookEditScreenAccessor) this;
        // Syncing first moves markers pasted or typed into the page out before any key changes the
        // text.
        photochat$syncPageMarkers(accessor);
        if (event.key() == GLFW.GLFW_KEY_DELETE && photochat$selected >= 0) {
            photochat$setPageMediaText(accessor, BookImageRenderer.deleteMarker(photochat$pageMediaText(accessor), photochat$selected));
            photochat$selected = -1;
            photochat$dragging = -1;
            photochat$resizing = -1;
            photochat$resizeHandle = 0;
            // Setting a return value cancels the vanilla handler, so Delete removes the marker
            // instead of text.
            cir.setReturnValue(true);
        }
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        photochat$syncPageMarkers((BookEditScreenAccessor) this);
        return super.charTyped(event);
    }

    @Inject(method = "saveChanges", at = @At("HEAD"))
    private void photochat$beforeSaveChanges(CallbackInfo ci) {
        // Markers must be back in the page strings before the vanilla save reads them, or they
        // would not be saved.
        photochat$mergeAllPageMarkers((BookEditScreenAccessor) this);
    }

    // Put the markers back into the pages before the sign button handler runs
    @Inject(method = "lambda$init$3", at = @At("HEAD"))
    private void photochat$beforeOpenSignScreen(Button button, CallbackInfo ci) {
        photochat$mergeAllPageMarkers((BookEditScreenAccessor) this);
    }

    private int photochat$panelX() {
        // 192 is taken as the book width; the panel sits 12 px right of the book unless that
        // leaves under 108 px, e.g. width 480 gives bookLeft 144 and panel x min(372, 348) = 348.
        int bookLeft = (this.width - 192) / 2;
        return Math.min(this.width - 108, bookLeft + 204);
    }

    private void photochat$chooseFile() {
        // A null or blank result means no file was chosen.
        String selected = TinyFileDialogs.tinyfd_openFileDialog("Выбрать картинку для книги", null, null, "Images", false);
        if (selected != null && !selected.isBlank()) {
            // The insert is handed to the client thread when the upload completes; if it fails,
            // nothing is inserted. The marker goes on whichever page is current at that moment.
            BookImageCache.upload(Path.of(selected).toAbsolutePath())
                    .thenAccept(source -> Minecraft.getInstance().execute(() -> photochat$insert(source)));
        }
    }

    private void photochat$insertClipboardUrl() {
        String url = Minecraft.getInstance().keyboardHandler.getClipboard();
        if (url != null && !url.isBlank()) {
            photochat$insert(url.trim());
        }
    }

    private void photochat$insert(String source) {
        BookEditScreenAccessor accessor = (BookEditScreenAccessor) this;
        // Syncing first puts markers still inside the page text into the map before the new one is
        // appended after them.
        photochat$syncPageMarkers(accessor);
        String marker = BookImageRenderer.marker(source, photochat$x, photochat$y, photochat$w, photochat$h);
        int page = accessor.photochat$getCurrentPage();
        String markers = photochat$pageMarkers.get(page);
        // The new marker goes last, which makes it the one the panel buttons adjust.
        photochat$pageMarkers.put(page, markers == null || markers.isBlank() ? marker : markers + "\n" + marker);
    }

    private void photochat$updateLastMarker() {
        BookEditScreenAccessor accessor = (BookEditScreenAccessor) this;
        String text = photochat$pageMediaText(accessor);
        String updated = BookImageRenderer.updateLastMarker(text, photochat$x, photochat$y, photochat$w, photochat$h);
        if (!updated.equals(text)) {
            photochat$setPageMediaText(accessor, updated);
        }
    }

    private String photochat$pageMediaText(BookEditScreenAccessor accessor) {
        photochat$syncPageMarkers(accessor);
        int page = accessor.photochat$getCurrentPage();
        String text = photochat$pageText(accessor);
        String markers = photochat$pageMarkers.get(page);
        // Returns plain page text plus this page's markers, the form BookImageRenderer draws and
        // hit-tests.
        return BookImageRenderer.mergeTextAndMarkers(text, markers);
    }

    private void photochat$setPageMediaText(BookEditScreenAccessor accessor, String text) {
        int page = accessor.photochat$getCurrentPage();
        String markers = BookImageRenderer.markerText(text);
        // Empty marker text drops the map entry so no blank entry is merged on save.
        if (markers.isBlank()) {
            photochat$pageMarkers.remove(page);
        } else {
            photochat$pageMarkers.put(page, markers);
        }
        photochat$setPageText(accessor, BookImageRenderer.stripMarkers(text));
    }

    // Moves markers found in the current page text into the side map and leaves only plain text on the page
    private void photochat$syncPageMarkers(BookEditScreenAccessor accessor) {
        int page = accessor.photochat$getCurrentPage();
        List<String> pages = accessor.photochat$getPages();
        // Out-of-range page indexes and pages without markers are left untouched.
        if (page < 0 || page >= pages.size()) {
            return;
        }
        String text = pages.get(page);
        String markers = BookImageRenderer.markerText(text);
        if (markers.isBlank()) {
            return;
        }
        String existing = photochat$pageMarkers.get(page);
        // New markers are appended after stored ones, so stored markers keep their lower indexes.
        photochat$pageMarkers.put(page, existing == null || existing.isBlank() ? markers : existing + "\n" + markers);
        photochat$setPageText(accessor, BookImageRenderer.stripMarkers(text));
    }

    private void photochat$mergeAllPageMarkers(BookEditScreenAccessor accessor) {
        int currentPage = accessor.photochat$getCurrentPage();
        List<String> pages = accessor.photochat$getPages();
        if (currentPage >= 0 && currentPage < pages.size()) {
            // The current page is refreshed from the edit box first, so the latest typing is what
            // the markers are merged into.
            pages.set(currentPage, accessor.photochat$getPage().getValue());
        }
        for (Map.Entry<Integer, String> entry : photochat$pageMarkers.entrySet()) {
            int page = entry.getKey();
            if (page < 0 || page >= pages.size()) {
                continue;
            }
            // Stripping first keeps markers already inside a page from being doubled; entries for
            // pages that no longer exist are skipped.
            String cleanText = BookImageRenderer.stripMarkers(pages.get(page));
            pages.set(page, BookImageRenderer.mergeTextAndMarkers(cleanText, entry.getValue()));
        }
        // The markers now live in the pages; back from signing, sync moves them out again.
        photochat$pageMarkers.clear();
    }

    private String photochat$pageText(BookEditScreenAccessor accessor) {
        int page = accessor.photochat$getCurrentPage();
        List<String> pages = accessor.photochat$getPages();
        // Returns an empty string for an out-of-range page.
        return page >= 0 && page < pages.size() ? pages.get(page) : "";
    }

    private void photochat$setPageText(BookEditScreenAccessor accessor, String text) {
        // Both the visible edit box and the pages list are updated so the two stay in step.
        accessor.photochat$getPage().setValue(text, true);
        int page = accessor.photochat$getCurrentPage();
        List<String> pages = accessor.photochat$getPages();
        if (page >= 0 && page < pages.size()) {
            pages.set(page, text);
        }
    }
}
