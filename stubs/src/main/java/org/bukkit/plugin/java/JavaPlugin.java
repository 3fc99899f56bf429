// Part of the Paper server stand-in (stubs/): a plain in-memory replacement of the server API.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

public abstract class JavaPlugin implements Plugin {
    private Server server;
    private String name;
    private File dataFolder;
    private Logger logger;
    private Map<String, PluginCommand> commands;
    private FileConfiguration config;

    /** Host: called by the server after it creates the plugin, before onEnable. */
    public final void init(Server server, String name, File dataFolder, Map<String, PluginCommand> commands) {
        this.server = server;
        this.name = name;
        this.dataFolder = dataFolder;
        this.logger = Logger.getLogger(name);
        this.commands = commands;
    }

    public void onEnable() {}

    public void onDisable() {}

    @Override
    public String getName() { return name; }
    public Server getServer() { return server; }
    public File getDataFolder() { return dataFolder; }
    public Logger getLogger() { return logger; }

    /** The command from plugin.yml, or null when it is not listed there. */
    public PluginCommand getCommand(String name) { return commands.get(name); }

    public FileConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    public void reloadConfig() {
        File f = new File(dataFolder, "config.yml");
        config = f.exists() ? YamlConfiguration.loadConfiguration(f) : new YamlConfiguration();
    }

    /** Copies the config.yml on the classpath into the data folder unless one is there. */
    public void saveDefaultConfig() {
        File f = new File(dataFolder, "config.yml");
        if (f.exists()) return;
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("config.yml")) {
            if (in == null) throw new IllegalArgumentException("No config.yml in the plugin");
            dataFolder.mkdirs();
            Files.copy(in, f.toPath());
        } catch (IOException ex) {
            logger.severe("Could not save config.yml: " + ex);
        }
    }
}
