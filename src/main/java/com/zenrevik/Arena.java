/*
 * Holds one map's named points, spawn and chest lists, border values and optional region corners,
 * and round-trips them through a Bukkit configuration section. load reads exactly the keys save
 * writes, so the two must keep matching key names. world() picks the world from center or lobby,
 * and contains uses it to test a location against the cuboid region when both corners are set, or
 * else against a horizontal circle around center. ready requires a center and at least two spawns.
 */
package com.zenrevik;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;

/** A map with its configured points and optional region bounds. */
public final class Arena {

    public final String name;
    public Location lobby;
    public Location spectate;
    public Location center;
    /** Region corners (may be null if not set). */
    public Location pos1, pos2;
    /**
     * Loaded with a default of 0 when the key is absent, as is borderFinal.
     */
    public double borderSize;
    public double borderFinal;
    /**
     * On load only Location entries are kept; any other list element is skipped silently.
     */
    public final List<Location> spawns = new ArrayList<>();
    public final List<Location> chests = new ArrayList<>();

    public Arena(String name) {
        this.name = name;
    }

    public World world() {
        // center takes precedence over lobby; with neither set the result is null, which makes
        // contains always return false.
        if (center != null) return center.getWorld();
        if (lobby != null) return lobby.getWorld();
        return null;
    }

    public boolean ready() {
        return center != null && spawns.size() >= 2;
    }

    /** True when both region corners are set. */
    public boolean hasBounds() {
        return pos1 != null && pos2 != null;
    }

    /** Point is inside the region (block-inclusive), or within radius of the center when no region is set. */
    public boolean contains(Location l, double radius) {
        World w = world();
        // Worlds are compared by reference, and l must not be null.
        if (w == null || l.getWorld() != w) return false;
        if (hasBounds()) {
            double minX = Math.min(pos1.getBlockX(), pos2.getBlockX());
            // The +1 turns corner block coordinates into an exclusive upper edge, so whole corner
            // blocks count; e.g. corners at block x 10 and 12 give minX 10 and maxX 13, so x 12.9
            // is inside and 13.0 is not.
            double maxX = Math.max(pos1.getBlockX(), pos2.getBlockX()) + 1;
            double minY = Math.min(pos1.getBlockY(), pos2.getBlockY());
            double maxY = Math.max(pos1.getBlockY(), pos2.getBlockY()) + 1;
            double minZ = Math.min(pos1.getBlockZ(), pos2.getBlockZ());
            double maxZ = Math.max(pos1.getBlockZ(), pos2.getBlockZ()) + 1;
            return l.getX() >= minX && l.getX() < maxX
                    && l.getY() >= minY && l.getY() < maxY
                    && l.getZ() >= minZ && l.getZ() < maxZ;
        }
        if (center == null) return false;
        // Only X and Z are used, so height is ignored; e.g. center (0,0), point (3,4), radius 5
        // gives 25 <= 25, inside.
        double dx = l.getX() - center.getX(), dz = l.getZ() - center.getZ();
        return dx * dx + dz * dz <= radius * radius;
    }

    public void save(ConfigurationSection s) {
        // Setting a null value removes the key in Bukkit configuration, so unset points leave no
        // entry behind.
        s.set("lobby", lobby);
        s.set("spectate", spectate);
        s.set("center", center);
        s.set("pos1", pos1);
        s.set("pos2", pos2);
        s.set("spawns", spawns);
        s.set("chests", chests);
        s.set("border-size", borderSize);
        s.set("border-final", borderFinal);
    }

    public static Arena load(String name, ConfigurationSection s) {
        Arena a = new Arena(name);
        a.lobby = s.getLocation("lobby");
        a.spectate = s.getLocation("spectate");
        a.center = s.getLocation("center");
        a.pos1 = s.getLocation("pos1");
        a.pos2 = s.getLocation("pos2");
        a.borderSize = s.getDouble("border-size", 0);
        a.borderFinal = s.getDouble("border-final", 0);
        // The empty default keeps a missing key from yielding null.
        for (Object o : s.getList("spawns", List.of()))
            if (o instanceof Location l) a.spawns.add(l);
        for (Object o : s.getList("chests", List.of()))
            if (o instanceof Location l) a.chests.add(l);
        return a;
    }
}
