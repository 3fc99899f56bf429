package com.zenrevik;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.GameMode;
import org.bukkit.World;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/** Lobby-s Hunger Games plugin, tobb arenaval. */
public final class HungerGamesPlugin extends JavaPlugin {

    private ArenaManager arenas;
    private StatsManager stats;
    private Loot loot;
    private Lobby lobby;

    /** Jatekok arena-nev szerint (lowercase). */
    private final Map<String, Game> games = new HashMap<>();
    /** Melyik jatekos melyik jatekban van. */
    private final Map<UUID, Game> playerGames = new HashMap<>();
    /** Lezart jatekmodok jatekosonkent. */
    private final Map<UUID, GameMode> lockedModes = new HashMap<>();

    /** Legutobb hasznalt arena. */
    private String lastArena;

    public boolean muttSpawning;

    @Override
    public void onEnable() {
        // Writes the default config first, so Msg and Loot below read real values.
        saveDefaultConfig();
        Msg.init(getConfig());
        loot = new Loot(getConfig(), getLogger());
        arenas = new ArenaManager(this);
        arenas.load();
        stats = new StatsManager(this);
        stats.load();
        lobby = new Lobby(this);

        getServer().getPluginManager().registerEvents(new GameListener(this), this);

        HGCommand cmd = new HGCommand(this);
        PluginCommand pc = getCommand("hg");
        // getCommand returns null when "hg" is missing from plugin.yml. The command then simply
        // stays unregistered.
        if (pc != null) {
            pc.setExecutor(cmd);
            pc.setTabCompleter(cmd);
        }
    }

    @Override
    public void onDisable() {
        // These null checks cover a disable that follows an enable which failed part way.
        if (lobby != null) lobby.shutdown();
        // Iterates a copy, so a shutdown that changes the map cannot break the loop.
        for (Game g : new ArrayList<>(games.values())) g.shutdown();
        games.clear();
        if (stats != null) stats.save();
    }

    /** Config ujratoltese. */
    public void reload() {
        reloadConfig();
        Msg.init(getConfig());
        // Reload rebuilds only the messages and loot. Arenas and stats are not reread.
        loot = new Loot(getConfig(), getLogger());
    }

    // ---------- fuggosegek ----------

    public ArenaManager arenas() { return arenas; }
    public StatsManager stats() { return stats; }
    public Loot loot() { return loot; }
    public Lobby lobby() { return lobby; }
    /**
     * This is a live view of the map, not a copy.
     */
    public Collection<Game> games() { return games.values(); }
    public String lastArena() { return lastArena; }
    public void setLastArena(String name) { lastArena = name; }

    // ---------- jatekmodok ----------

    /** Beallitja es lezarja a jatekos jatekmodjat. */
    public void lockMode(Player p, GameMode mode) {
        // The lock is stored before the mode changes, so lockedMode already returns it while the
        // change is applied.
        lockedModes.put(p.getUniqueId(), mode);
        p.setGameMode(mode);
    }

    public void unlockMode(UUID id) { lockedModes.remove(id); }

    /** A lezart jatekmod, vagy null, ha a jatekos nincs {@link #lockMode} alatt. */
    public GameMode lockedMode(UUID id) { return lockedModes.get(id); }

    // ---------- jatekok ----------

    /** Az arenahoz tartozo jatek peldanyat adja (letrehozza, ha nem letezik). */
    public Game gameFor(Arena a) {
        // Arena names that differ only in case share one Game.
        return games.computeIfAbsent(a.name.toLowerCase(), k -> new Game(this, a));
    }

    /** Az arenahoz tartozo, MAR LETEZO jatek, vagy null. Game peldanyt NEM allit elo - ellentetben
     *  a {@link #gameFor}-ral. */
    public Game existingGame(String arena) {
        return games.get(arena.toLowerCase());
    }

    /** Eltavolitja az idle jatek peldanyat, hogy az arena ujraszerkesztheto legyen.
     *  Ha a jatek nem idle, false-szal ter vissza. */
    public boolean dropIdleGame(String arena) {
        Game g = games.get(arena.toLowerCase());
        // With no instance there is nothing to stop, so the arena counts as editable.
        if (g == null) return true;
        if (g.isIdle()) {
            g.shutdown();
            games.remove(arena.toLowerCase());
            return true;
        }
        return false;
    }

    /** Igaz, ha a vilagban jatek fut. */
    public boolean worldBusy(World w) {
        // Worlds are compared by identity.
        for (Game g : games.values()) if (g.world() == w && g.isBusy()) return true;
        return false;
    }

    public Game gameOf(UUID id) { return playerGames.get(id); }

    public void register(UUID id, Game g) { playerGames.put(id, g); }
    /**
     * Also drops the mode lock. unlockMode alone keeps the game membership.
     */
    public void unregister(UUID id) { playerGames.remove(id); lockedModes.remove(id); }

    /** Az adott vilagban aktiv palyaju jatek, vagy null. */
    public Game gameInWorld(World w) {
        for (Game g : games.values()) {
            // Returns only the first matching game.
            if (g.world() == w && g.isActiveMap()) return g;
        }
        return null;
    }
}
