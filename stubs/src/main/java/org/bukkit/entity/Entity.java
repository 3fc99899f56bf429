// Part of the Paper server stand-in (stubs/): a plain in-memory replacement of the server API.
package org.bukkit.entity;

import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;

/** An entity; it is in the world while the server's entity map holds it. */
public class Entity {
    UUID id = UUID.randomUUID();
    private Location location;
    private Component customName;
    private boolean customNameVisible;

    public UUID getUniqueId() { return id; }
    public Location getLocation() { return location.clone(); }
    public World getWorld() { return location.getWorld(); }

    public boolean teleport(Location l) {
        location = l.clone();
        return true;
    }

    public void remove() {
        Bukkit.getServer().entities.remove(id);
    }

    public boolean isValid() {
        return Bukkit.getServer().entities.get(id) == this;
    }

    public void customName(Component name) { customName = name; }
    public void setCustomNameVisible(boolean v) { customNameVisible = v; }
}
