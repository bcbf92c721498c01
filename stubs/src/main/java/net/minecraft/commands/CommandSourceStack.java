// Stand-in for Minecraft's CommandSourceStack: a player or the console running a command.
package net.minecraft.commands;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class CommandSourceStack {
    private final MinecraftServer server;
    private final ServerPlayer player;
    private final Consumer<Component> console;

    public CommandSourceStack(MinecraftServer server, ServerPlayer player, Consumer<Component> console) {
        this.server = server;
        this.player = player;
        this.console = console;
    }

    public ServerPlayer getPlayer() {
        return player;
    }

    public MinecraftServer getServer() {
        return server;
    }

    /**
     * broadcastToAdmins is ignored here, whereas Minecraft also relays the message to online
     * operators when it is true.
     */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) {
        send(message.get());
    }

    public void sendFailure(Component message) {
        send(message.withStyle(ChatFormatting.RED));
    }

    private void send(Component message) {
        if (player != null) {
            player.sendSystemMessage(message);
        } else {
            console.accept(message);
        }
    }
}
