package org.bukkit.event.player;

import org.bukkit.entity.Player;

// Stand-in for Paper's PlayerJoinEvent.
public record PlayerJoinEvent(Player player) {

    public Player getPlayer() {
        return player;
    }
}
