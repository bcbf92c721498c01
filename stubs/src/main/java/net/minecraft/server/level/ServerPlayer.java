// Stand-in for Minecraft's ServerPlayer: a connected player, its client's channels and its messages.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.player.Player;

/**
 * sendSystemMessage passes the component to the given consumer, whereas Minecraft's ServerPlayer
 * sends it to the client as a chat packet.
 */
public class ServerPlayer extends Player {
    private final Set<CustomPacketPayload.Type<?>> channels;
    private final Consumer<CustomPacketPayload> client;
    private final Consumer<Component> messages;

    public ServerPlayer(GameProfile profile, Set<CustomPacketPayload.Type<?>> channels, Consumer<CustomPacketPayload> client, Consumer<Component> messages) {
        super(profile);
        this.channels = channels;
        this.client = client;
        this.messages = messages;
    }

    public Set<CustomPacketPayload.Type<?>> channels() {
        return channels;
    }

    public void deliver(CustomPacketPayload payload) {
        client.accept(payload);
    }

    public void sendSystemMessage(Component message) {
        messages.accept(message);
    }
}
