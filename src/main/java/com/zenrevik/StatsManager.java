/*
 * Keeps lifetime per-player totals in memory, keyed by UUID, and mirrors them to stats.yml under
 * players.<uuid>. load replaces the map from disk, record folds one finished game into a player's
 * entry, save rewrites the whole file from the map, and top ranks entries by the category that
 * value selects. record only changes memory, so results persist only after save runs.
 */
package com.zenrevik;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Lifetime stats per player (kills/deaths/wins/games/survival time) in
 * stats.yml in the plugin's data folder. Feeds the leaderboard.
 */
public final class StatsManager {

    private final HungerGamesPlugin plugin;
    private final File file;

    /**
     * Mutable counters for one player; all start at zero and the name stays "?" until load or
     * record sets it.
     */
    public static final class Stats {
        public String name = "?";
        public int kills, deaths, wins, games;
        /** Total survival time over all games, in seconds. */
        public long survivalTotal;
        /** Longest single survival time, in seconds - what "survival" ranks by. */
        public long survivalBest;
    }

    /**
     * In-memory copy shared by load, record and save; it has no order of its own, so top sorts a
     * copy.
     */
    private final Map<UUID, Stats> map = new HashMap<>();

    public StatsManager(HungerGamesPlugin plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "stats.yml");
    }

    public void load() {
        // Clearing first means entries absent from the file disappear; a missing file or players
        // section leaves the map empty.
        map.clear();
        if (!file.exists()) return;
        YamlConfiguration y = YamlConfiguration.loadConfiguration(file);
        ConfigurationSection root = y.getConfigurationSection("players");
        if (root == null) return;
        for (String k : root.getKeys(false)) {
            ConfigurationSection s = root.getConfigurationSection(k);
            if (s == null) continue;
            // UUID.fromString rejects a key that is not a UUID with IllegalArgumentException,
            // which skips just that entry; absent numeric fields read as 0.
            try {
                Stats st = new Stats();
                st.name = s.getString("name", "?");
                st.kills = s.getInt("kills");
                st.deaths = s.getInt("deaths");
                st.wins = s.getInt("wins");
                st.games = s.getInt("games");
                st.survivalTotal = s.getLong("survival-total");
                st.survivalBest = s.getLong("survival-best");
                map.put(UUID.fromString(k), st);
            } catch (IllegalArgumentException ignored) {}
        }
    }

    public void save() {
        // A fresh document is built from the map, so the file ends up holding exactly what is in
        // memory.
        YamlConfiguration y = new YamlConfiguration();
        for (var e : map.entrySet()) {
            String p = "players." + e.getKey();
            Stats s = e.getValue();
            y.set(p + ".name", s.name);
            y.set(p + ".kills", s.kills);
            y.set(p + ".deaths", s.deaths);
            y.set(p + ".wins", s.wins);
            y.set(p + ".games", s.games);
            y.set(p + ".survival-total", s.survivalTotal);
            y.set(p + ".survival-best", s.survivalBest);
        }
        try {
            // Creates the data folder if needed so the first save can write; a failed write is
            // only logged and the map is kept.
            plugin.getDataFolder().mkdirs();
            y.save(file);
        } catch (IOException ex) {
            plugin.getLogger().severe("Could not save stats.yml: " + ex.getMessage());
        }
    }

    public Stats get(UUID id) { return map.get(id); }

    /** A game ends: add the stats. */
    public void record(UUID id, String name, int kills, int survivedSeconds, boolean won, boolean died) {
        // The first game creates the entry; e.g. with best 120, surviving 90 seconds adds 90 to
        // the total and best stays 120.
        Stats s = map.computeIfAbsent(id, k -> new Stats());
        s.name = name;
        s.kills += kills;
        s.games++;
        if (won) s.wins++;
        if (died) s.deaths++;
        s.survivalTotal += survivedSeconds;
        s.survivalBest = Math.max(s.survivalBest, survivedSeconds);
    }

    /** Value of a stats field by leaderboard category. */
    public static long value(Stats s, String type) {
        return switch (type) {
            case "wins" -> s.wins;
            case "games" -> s.games;
            case "deaths" -> s.deaths;
            // "survival" ranks by the single longest run rather than cumulative time
            case "survival" -> s.survivalBest;
            // Any other category, including unknown ones, ranks by kills.
            default -> s.kills;
        };
    }

    public List<Map.Entry<UUID, Stats>> top(String type, int limit) {
        List<Map.Entry<UUID, Stats>> list = new ArrayList<>(map.entrySet());
        // Comparing b before a sorts highest first; e.g. limit 3 over 5 entries returns the top
        // three.
        list.sort((a, b) -> Long.compare(value(b.getValue(), type), value(a.getValue(), type)));
        return list.size() > limit ? list.subList(0, limit) : list;
    }
}
