// Part of the Paper server stand-in (stubs/): a plain in-memory replacement of the server API.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.configuration.ConfigurationSection;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/** A configuration read from and written to YAML through SnakeYAML; Locations are kept by world name. */
public class YamlConfiguration extends FileConfiguration {
    private static final String LOCATION = "org.bukkit.Location";

    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration c = new YamlConfiguration();
        try {
            c.loadFromString(Files.readString(file.toPath(), StandardCharsets.UTF_8));
        } catch (IOException ex) {
            Logger.getLogger("Config").warning("Cannot load " + file + ": " + ex);
        }
        return c;
    }

    public void loadFromString(String yaml) {
        // Text whose top level is not a map leaves the configuration untouched here, whereas
        // Bukkit throws InvalidConfigurationException.
        if (new Yaml().load(yaml) instanceof Map<?, ?> m) read(this, m);
    }

    public String saveToString() {
        DumperOptions o = new DumperOptions();
        o.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        return new Yaml(o).dump(out(this));
    }

    public void save(File file) throws IOException {
        Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
    }

    private static void read(ConfigurationSection s, Map<?, ?> m) {
        for (Map.Entry<?, ?> e : m.entrySet()) {
            String k = String.valueOf(e.getKey());
            if (e.getValue() instanceof Map<?, ?> sub && !sub.containsKey("==")) read(s.createSection(k), sub);
            else s.set(k, in(e.getValue()));
        }
    }

    private static Object in(Object v) {
        if (v instanceof List<?> l) {
            List<Object> out = new ArrayList<>();
            for (Object o : l) out.add(in(o));
            return out;
        }
        // Only Location is rebuilt from a "==" map here, and any other tagged map stays a plain
        // Map, whereas Bukkit deserializes every registered ConfigurationSerializable type.
        if (v instanceof Map<?, ?> m && LOCATION.equals(m.get("=="))) {
            return new Location(Bukkit.getWorld(String.valueOf(m.get("world"))), num(m, "x"), num(m, "y"), num(m, "z"),
                    (float) num(m, "yaw"), (float) num(m, "pitch"));
        }
        return v;
    }

    private static double num(Map<?, ?> m, String k) {
        return m.get(k) instanceof Number n ? n.doubleValue() : 0;
    }

    private static Object out(Object v) {
        if (v instanceof ConfigurationSection s) {
            Map<String, Object> m = new LinkedHashMap<>();
            for (String k : s.getKeys(false)) m.put(k, out(s.get(k)));
            return m;
        }
        if (v instanceof List<?> l) {
            List<Object> list = new ArrayList<>();
            for (Object o : l) list.add(out(o));
            return list;
        }
        if (v instanceof Location l) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("==", LOCATION);
            m.put("world", l.getWorld() == null ? null : l.getWorld().getName());
            m.put("x", l.getX());
            m.put("y", l.getY());
            m.put("z", l.getZ());
            m.put("yaw", (double) l.getYaw());
            m.put("pitch", (double) l.getPitch());
            return m;
        }
        return v;
    }
}
