// Stand-in for Minecraft's ClientPacketListener: the client's play connection to the integrated server.
package net.minecraft.client.multiplayer;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class ClientPacketListener {
    private final MinecraftServer server;
    private final ServerPlayer serverPlayer;

    public ClientPacketListener(MinecraftServer server, ServerPlayer serverPlayer) {
        this.server = server;
        this.serverPlayer = serverPlayer;
    }

    public void sendCommand(String command) {
        // Hands the command to the server object directly instead of sending a packet as
        // Minecraft's listener does.
        server.execute(() -> server.getCommands().performPrefixedCommand(new CommandSourceStack(server, serverPlayer, null), command));
    }

    public void send(CustomPacketPayload payload) {
        ServerPlayNetworking.receive(server, serverPlayer, PayloadTypeRegistry.serverboundPlay().transfer(payload));
    }
}
