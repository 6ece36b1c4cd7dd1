package net.minecraft;

import com.mojang.authlib.GameProfile;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import stubs.game.Connection;

/**
 * Stand-in for Minecraft's ClientPlayNetworkHandler: the connection and the player list, one
 * entry for each player on the server. Used on the client thread.
 */
public class class_634 {
    public final Connection connection;
    private final Map<UUID, class_640> entries = new LinkedHashMap<>();

    class_634(Connection connection) {
        this.connection = connection;
    }

    /**
     * Host: the server's list, a "uuid name" line a player; new players get an entry, gone ones
     * lose theirs.
     */
    void setPlayers(String list) {
        Map<UUID, String> players = new LinkedHashMap<>();
        for (String line : list.lines().toList()) {
            String[] parts = line.split(" ", 2);
            players.put(UUID.fromString(parts[0]), parts[1]);
        }
        entries.keySet().retainAll(players.keySet());
        players.forEach((id, name) -> entries.computeIfAbsent(id, key -> new class_640(new GameProfile(id, name), false)));
    }

    public Collection<class_640> entries() {
        return entries.values();
    }

    public class_640 entry(UUID id) {
        return entries.get(id);
    }
}
