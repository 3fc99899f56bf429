// Part of the Paper server stand-in (stubs/): a plain in-memory replacement of the server API.
package org.bukkit;

import java.util.UUID;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.ScoreboardManager;

/** Static access to the running server. */
public final class Bukkit {
    private static Server server;

    private Bukkit() {}

    public static Server getServer() { return server; }
    /**
     * This stub replaces any earlier server, unlike Bukkit, which throws once a server is already
     * set.
     */
    public static void setServer(Server s) { server = s; }
    public static PluginManager getPluginManager() { return server.getPluginManager(); }
    public static BukkitScheduler getScheduler() { return server.getScheduler(); }
    public static ScoreboardManager getScoreboardManager() { return server.getScoreboardManager(); }
    public static Player getPlayer(UUID id) { return server.getPlayer(id); }
    public static OfflinePlayer getOfflinePlayerIfCached(String name) { return server.getOfflinePlayerIfCached(name); }
    public static Entity getEntity(UUID id) { return server.getEntity(id); }
    public static World getWorld(String name) { return server.getWorld(name); }
}
