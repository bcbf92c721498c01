/*
 * Draws the images described by markers in a read-only book page after the vanilla page render, so
 * they sit above the text, together with the hover preview for the mouse position. Nothing is
 * drawn when the current page index is outside the book.
 */
package com.brareren.photochat.mixin;

import com.brareren.photochat.client.BookImageRenderer;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.BookViewScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(BookViewScreen.class)
public abstract class BookViewScreenMixin {
    @Inject(method = "extractRenderState", at = @At("TAIL"))
    private void photochat$renderBookImages(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick, CallbackInfo ci) {
        BookViewScreenAccessor accessor = (BookViewScreenAccessor) this;
        BookViewScreen.BookAccess access = accessor.photochat$getBookAccess();
        int current = accessor.photochat$getCurrentPage();
        if (current >= 0 && current < access.getPageCount()) {
            // getString flattens the formatted page to plain text so the markers can be read from
            // it.
            String text = access.getPage(current).getString();
            BookImageRenderer.render(graphics, text, graphics.guiWidth(), graphics.guiHeight());
            BookImageRenderer.renderHoverPreview(graphics, text, graphics.guiWidth(), graphics.guiHeight(), mouseX, mouseY);
        }
    }
}
