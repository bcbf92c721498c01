/*
 * Hooks the chat component's render-state extraction. After the vanilla chat lines are extracted,
 * it hands the same graphics, tick count and display mode to PhotoChatClient.renderChatPhotos,
 * which draws the photo previews.
 */
package com.brareren.photochat.mixin;

import com.brareren.photochat.client.PhotoChatClient;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.ChatComponent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ChatComponent.class)
public abstract class ChatComponentMixin {
    /**
     * Drawn at TAIL so previews sit above the chat lines they cover.
     */
    @Inject(method = "extractRenderState", at = @At("TAIL"))
    private void photochat$renderChatPhotos(GuiGraphicsExtractor graphics, int ticks, ChatComponent.DisplayMode displayMode, CallbackInfo ci) {
        // The cast through Object lets the mixin pass itself as the ChatComponent it is applied
        // to.
        PhotoChatClient.renderChatPhotos((ChatComponent) (Object) this, graphics, ticks, displayMode);
    }
}
