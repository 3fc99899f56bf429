// Part of the Paper server stand-in (stubs/): a plain in-memory replacement of the server API.
package org.bukkit.entity;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.FireworkMeta;

public class Firework extends Entity {
    private final ItemStack rocket = new ItemStack(Material.FIREWORK_ROCKET);

    public FireworkMeta getFireworkMeta() { return (FireworkMeta) rocket.getItemMeta(); }
    public void setFireworkMeta(FireworkMeta meta) { rocket.setItemMeta(meta); }

    /** Bursts at once, which removes the rocket. */
    public void detonate() { remove(); }
}
