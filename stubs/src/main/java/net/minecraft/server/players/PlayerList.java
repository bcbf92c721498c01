// Stand-in for Minecraft's PlayerList: the online players and the operators.
package net.minecraft.server.players;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.server.level.ServerPlayer;

public class PlayerList {
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();
    private final Set<NameAndId> operators = ConcurrentHashMap.newKeySet();

    public List<ServerPlayer> getPlayers() {
        return players;
    }

    public void add(ServerPlayer player) {
        players.add(player);
    }

    public boolean isOp(NameAndId player) {
        return operators.contains(player);
    }

    /**
     * Only stores the key; Minecraft also assigns a level and resends permissions.
     */
    public void op(NameAndId player) {
        operators.add(player);
    }

    public void deop(NameAndId player) {
        operators.remove(player);
    }
}
