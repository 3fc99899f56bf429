// Part of the Paper server stand-in (stubs/): a plain in-memory replacement of the server API.
package org.bukkit.inventory;

import org.bukkit.Location;
import org.bukkit.Material;

public class Inventory {
    private final ItemStack[] items;
    private final Location location;

    /** location: the block that holds this inventory, or null. */
    public Inventory(int size, Location location) {
        this.items = new ItemStack[size];
        this.location = location;
    }

    public int getSize() { return items.length; }
    public ItemStack getItem(int slot) { return items[slot]; }
    public void setItem(int slot, ItemStack item) { items[slot] = item; }
    public Location getLocation() { return location == null ? null : location.clone(); }
    public ItemStack[] getContents() { return items.clone(); }

    public void setContents(ItemStack[] contents) {
        for (int i = 0; i < items.length; i++) items[i] = i < contents.length ? contents[i] : null;
    }

    public void clear() {
        java.util.Arrays.fill(items, null);
    }

    public boolean isEmpty() {
        for (ItemStack it : items) if (it != null && it.getType() != Material.AIR) return false;
        return true;
    }

    /** Puts the item into the first empty storage slot; false when there is none. */
    public boolean addItem(ItemStack item) {
        for (int i = 0; i < Math.min(items.length, 36); i++) {
            if (items[i] == null) {
                items[i] = item;
                return true;
            }
        }
        return false;
    }
}
