// Part of the Paper server stand-in (stubs/): a plain in-memory replacement of the server API.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.Location;

/** Values by dotted path; a nested section holds the part after the first dot. */
public class ConfigurationSection {
    private final Map<String, Object> values = new LinkedHashMap<>();

    /**
     * An empty path is looked up as a plain key here, whereas Bukkit returns the section itself
     * for an empty path.
     */
    public Object get(String path) {
        int dot = path.indexOf('.');
        if (dot < 0) return values.get(path);
        return values.get(path.substring(0, dot)) instanceof ConfigurationSection s ? s.get(path.substring(dot + 1)) : null;
    }

    /** null removes the value. */
    public void set(String path, Object value) {
        int dot = path.indexOf('.');
        if (dot < 0) {
            if (value == null) values.remove(path);
            else values.put(path, value);
            return;
        }
        String head = path.substring(0, dot);
        ConfigurationSection s = getConfigurationSection(head);
        if (s == null) {
            if (value == null) return;
            s = createSection(head);
        }
        s.set(path.substring(dot + 1), value);
    }

    public ConfigurationSection createSection(String path) {
        ConfigurationSection s = new ConfigurationSection();
        set(path, s);
        return s;
    }

    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection s ? s : null;
    }

    /** The keys of this section; only the top level is supported. */
    public Set<String> getKeys(boolean deep) {
        return new LinkedHashSet<>(values.keySet());
    }

    public String getString(String path) { return getString(path, null); }

    public String getString(String path, String def) {
        Object v = get(path);
        return v == null || v instanceof ConfigurationSection ? def : v.toString();
    }

    public int getInt(String path) { return getInt(path, 0); }
    public int getInt(String path, int def) { return get(path) instanceof Number n ? n.intValue() : def; }
    public long getLong(String path) { return getLong(path, 0); }
    public long getLong(String path, long def) { return get(path) instanceof Number n ? n.longValue() : def; }
    public double getDouble(String path) { return getDouble(path, 0); }
    public double getDouble(String path, double def) { return get(path) instanceof Number n ? n.doubleValue() : def; }
    public boolean getBoolean(String path) { return getBoolean(path, false); }
    public boolean getBoolean(String path, boolean def) { return get(path) instanceof Boolean b ? b : def; }
    public Location getLocation(String path) { return get(path) instanceof Location l ? l : null; }
    public List<?> getList(String path) { return getList(path, null); }
    public List<?> getList(String path, List<?> def) { return get(path) instanceof List<?> l ? l : def; }

    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        for (Object o : getList(path, List.of())) if (o instanceof String || o instanceof Number || o instanceof Boolean) out.add(o.toString());
        return out;
    }

    public List<Integer> getIntegerList(String path) {
        List<Integer> out = new ArrayList<>();
        for (Object o : getList(path, List.of())) if (o instanceof Number n) out.add(n.intValue());
        return out;
    }

    public List<Map<?, ?>> getMapList(String path) {
        List<Map<?, ?>> out = new ArrayList<>();
        for (Object o : getList(path, List.of())) if (o instanceof Map<?, ?> m) out.add(m);
        return out;
    }
}
