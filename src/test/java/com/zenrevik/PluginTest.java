package com.zenrevik;

import java.io.File;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.Container;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.entity.Zombie;
import org.bukkit.inventory.Inventory;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** Enables the plugin on the stand-in server in a fresh folder, with an op "admin" online. */
abstract class PluginTest {
    @TempDir
    File dir;
    Server server;
    HungerGamesPlugin plugin;
    World world;
    Player admin;

    @BeforeEach
    void start() throws Exception {
        server = Server.start(dir);
        world = server.getWorld("world");
        admin = server.join("admin");
        admin.setOp(true);
        enable();
    }

    /** Enables the plugin for short, calm matches; a test switches on what its job needs. */
    void enable() throws Exception {
        plugin = (HungerGamesPlugin) server.enable();
        set("game.freeze-countdown-seconds", 1);
        set("game.grace-seconds", 0);
        set("weather.force", "SUNNY");
        set("events.enabled", false);
        set("airdrop.enabled", false);
        set("bounty.enabled", false);
    }

    void restart() throws Exception {
        server.disable();
        enable();
    }

    void set(String path, Object value) {
        plugin.getConfig().set(path, value);
    }

    Location loc(double x, double y, double z) {
        return new Location(world, x, y, z);
    }

    void run(CommandSender s, String line) {
        server.dispatch(s, line);
    }

    void runAt(Player p, Location l, String line) {
        p.teleport(l);
        run(p, line);
    }

    static String plain(Component c) {
        return PlainTextComponentSerializer.plainText().serialize(c);
    }

    /** The messages as plain text, one a line. */
    static String lines(List<Component> messages) {
        StringBuilder b = new StringBuilder();
        for (Component c : messages) b.append(plain(c)).append('\n');
        return b.toString();
    }

    /** Everything the player was told. */
    static String said(Player p) {
        return lines(p.messages);
    }

    String consoleSaid() {
        return lines(server.getConsoleSender().messages);
    }

    static boolean titled(Player p, String text) {
        return p.titles.stream().anyMatch(t -> (plain(t.title()) + " | " + plain(t.subtitle())).contains(text));
    }

    /**
     * The lobby at 0.5 64 0.5 and a ready arena centered at x+0.5 64 0.5, with spawns 3 blocks
     * apart at z 3.5 and bounds 20 blocks around it from y 60 to 80 (an initial border of 41).
     */
    void setup(String name, int x, int spawns) {
        runAt(admin, loc(0.5, 64, 0.5), "hg setlobby");
        run(admin, "hg arena create " + name);
        runAt(admin, loc(x + 0.5, 64, 0.5), "hg arena setcenter " + name);
        for (int i = 0; i < spawns; i++) runAt(admin, loc(x - 3 + 3 * i + 0.5, 64, 3.5), "hg arena addspawn " + name);
        runAt(admin, loc(x - 20, 60, -20), "hg arena pos1 " + name);
        runAt(admin, loc(x + 20, 80, 20), "hg arena pos2 " + name);
        admin.teleport(loc(0.5, 64, 0.5));
    }

    void until(BooleanSupplier done, int maxTicks) {
        for (int i = 0; i < maxTicks && !done.getAsBoolean(); i++) server.tick(1);
        assertTrue(done.getAsBoolean(), "not reached in " + maxTicks + " ticks");
    }

    Game game(String arena) {
        return plugin.existingGame(arena);
    }

    /** The players join and /hg start; returns once the freeze has begun. */
    Game freeze(String arena, Player... players) {
        for (Player p : players) run(p, "hg join");
        run(admin, "hg start");
        until(() -> game(arena) != null && game(arena).state() == Game.State.FREEZE, 400);
        return game(arena);
    }

    /** The players join and /hg start; returns on the tick the games begin (RUNNING). */
    Game match(String arena, Player... players) {
        Game g = freeze(arena, players);
        until(() -> g.state() == Game.State.RUNNING, 400);
        return g;
    }

    void seconds(int n) {
        server.tick(20 * n);
    }

    boolean dropped(Material m) {
        return world.getEntities().stream().anyMatch(e -> e instanceof Item i && i.getItemStack().getType() == m);
    }

    /** The one Mutt (or other zombie) in the world. */
    Zombie zombie() {
        return (Zombie) world.getEntities().stream().filter(e -> e instanceof Zombie).findFirst().orElseThrow();
    }

    static Inventory inv(Block b) {
        return ((Container) b.getState()).getInventory();
    }

    /** A chest at 104 64 8 in the cornucopia and one at 115 64 15 outside it, registered by a scan. */
    void chests(String arena) {
        world.getBlockAt(104, 64, 8).setType(Material.CHEST);
        world.getBlockAt(115, 64, 15).setType(Material.CHEST);
        run(admin, "hg arena scan " + arena);
    }

    /** The sidebar's lines as plain text. */
    static String sidebar(Player p) {
        return String.join("\n", p.getScoreboard().getEntries()).replaceAll("\u00a7.", "");
    }
}
