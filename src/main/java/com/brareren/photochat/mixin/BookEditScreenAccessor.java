/*
 * Exposes the book editor's private current page index, page string list and page edit box so
 * BookEditScreenMixin can read and rewrite pages; the list returned is the screen's own, so set
 * calls change the book directly.
 */
package com.brareren.photochat.mixin;

import java.util.List;

import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.client.gui.screens.inventory.BookEditScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(BookEditScreen.class)
public interface BookEditScreenAccessor {
    @Accessor("currentPage")
    int photochat$getCurrentPage();

    @Accessor("pages")
    List<String> photochat$getPages();

    @Accessor("page")
    MultiLineEditBox photochat$getPage();
}
