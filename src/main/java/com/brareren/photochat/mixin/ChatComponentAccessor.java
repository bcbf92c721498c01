/*
 * Exposes three private fields of the chat component: the full message list, the wrapped display
 * lines, and the scrollbar position. The lists returned are the component's own, so changes to
 * them affect the chat.
 */
package com.brareren.photochat.mixin;

import java.util.List;

import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.client.multiplayer.chat.GuiMessage;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(ChatComponent.class)
public interface ChatComponentAccessor {
    @Accessor("allMessages")
    List<GuiMessage> photochat$getAllMessages();

    @Accessor("trimmedMessages")
    List<GuiMessage.Line> photochat$getTrimmedMessages();

    @Accessor("chatScrollbarPos")
    int photochat$getChatScrollbarPos();
}
