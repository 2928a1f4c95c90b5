package org.bukkit;

import java.util.Collection;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitScheduler;

// Stand-in for Paper's Bukkit.
public final class Bukkit {

    /**
     * Null until Server.load sets it, so calls here throw before that, whereas Paper sets its
     * server before any plugin loads.
     */
    static Server server;

    public static BukkitScheduler getScheduler() {
        return server.scheduler;
    }

    public static Player getPlayerExact(String name) {
        return server.players.get(name.toLowerCase());
    }

    public static Collection<Player> getOnlinePlayers() {
        return server.players.values();
    }

    public static void broadcast(Component message) {
        getOnlinePlayers().forEach(player -> player.sendMessage(message));
    }
}
