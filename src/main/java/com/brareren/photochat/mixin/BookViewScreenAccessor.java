/*
 * Exposes the read-only book screen's private book contents and current page index, which
 * BookViewScreenMixin reads to draw images on the open page.
 */
package com.brareren.photochat.mixin;

import net.minecraft.client.gui.screens.inventory.BookViewScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(BookViewScreen.class)
public interface BookViewScreenAccessor {
    @Accessor("bookAccess")
    BookViewScreen.BookAccess photochat$getBookAccess();

    @Accessor("currentPage")
    int photochat$getCurrentPage();
}
