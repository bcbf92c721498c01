// Stand-in for Minecraft's MinecraftServer: its directory, players, commands and task queue.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.commands.Commands;
import net.minecraft.server.players.PlayerList;

public class MinecraftServer {
    private final Path directory;
    private final PlayerList playerList = new PlayerList();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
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

    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** Host side: runs the queued tasks; false when there were none. */
    public boolean runTasks() {
        boolean ran = false;
        for (Runnable task; (task = tasks.poll()) != null; ran = true) {
            task.run();
        }
        return ran;
    }
}
