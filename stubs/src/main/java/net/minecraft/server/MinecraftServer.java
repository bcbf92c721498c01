// Stand-in for Minecraft's MinecraftServer: its directory, players, commands and task queue.
package net.minecraft.server;

import java.nio.file.Path;

import net.minecraft.commands.Commands;
import net.minecraft.server.players.PlayerList;
import net.minecraft.util.thread.BlockableEventLoop;

/**
 * Tasks wait until runTasks is called, whereas Minecraft's server thread drains its queue each
 * tick itself.
 */
public class MinecraftServer extends BlockableEventLoop {
    private final Path directory;
    private final PlayerList playerList = new PlayerList();
    private final Commands commands = new Commands();

    public MinecraftServer(Path directory) {
        this.directory = directory;
    }

    public Path getServerDirectory() {
        return directory;
    }

    public Path getFile(String name) {
        return directory.resolve(name);
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public Commands getCommands() {
        return commands;
    }
}
