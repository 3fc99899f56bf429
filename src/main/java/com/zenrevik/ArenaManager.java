package com.zenrevik;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * All arenas and the waiting lobby, kept in arenas.yml in the plugin's data folder.
 */
public final class ArenaManager {

    private final HungerGamesPlugin plugin;
    private final File file;

    /** Arenas by lower-cased name, in the order they were created. */
    private final Map<String, Arena> arenas = new LinkedHashMap<>();

    /** The waiting lobby, or null while /hg setlobby has not been used. */
    public Location mainLobby;

    public ArenaManager(HungerGamesPlugin plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "arenas.yml");
    }

    public void load() {
        arenas.clear();
        mainLobby = null;
        // Without a file there are no arenas and no lobby yet.
        if (!file.exists()) return;
        YamlConfiguration y = YamlConfiguration.loadConfiguration(file);
        mainLobby = y.getLocation("lobby");
        ConfigurationSection root = y.getConfigurationSection("arenas");
        if (root == null) return;
        for (String k : root.getKeys(false)) {
            ConfigurationSection s = root.getConfigurationSection(k);
            if (s != null) arenas.put(k.toLowerCase(Locale.ROOT), Arena.load(k, s));
        }
    }

    public void save() {
        YamlConfiguration y = new YamlConfiguration();
        y.set("lobby", mainLobby);
        ConfigurationSection root = y.createSection("arenas");
        for (Arena a : arenas.values()) a.save(root.createSection(a.name));
        try {
            plugin.getDataFolder().mkdirs();
            y.save(file);
        } catch (IOException ex) {
            plugin.getLogger().severe("Could not save arenas.yml: " + ex.getMessage());
        }
    }

    /** The arena by name in any case, or null. */
    public Arena get(String name) {
        return arenas.get(name.toLowerCase(Locale.ROOT));
    }

    public Collection<Arena> all() {
        return arenas.values();
    }

    public Arena create(String name) {
        Arena a = new Arena(name);
        arenas.put(name.toLowerCase(Locale.ROOT), a);
        save();
        return a;
    }

    public void delete(String name) {
        arenas.remove(name.toLowerCase(Locale.ROOT));
        save();
    }
}
