// Part of the Paper server stand-in (stubs/): a plain in-memory replacement of the server API.
package org.bukkit.inventory;

import java.util.Arrays;

import org.bukkit.Material;

/** Slots 0-35 storage (0 is the held slot), 36-39 armor from boots to helmet, 40 the off hand. */
public class PlayerInventory extends Inventory {
    public PlayerInventory() {
        super(41, null);
    }

    public ItemStack[] getStorageContents() { return Arrays.copyOfRange(getContents(), 0, 36); }
    public ItemStack[] getArmorContents() { return Arrays.copyOfRange(getContents(), 36, 40); }

    public void setArmorContents(ItemStack[] armor) {
        for (int i = 0; i < 4; i++) setItem(36 + i, i < armor.length ? armor[i] : null);
    }

    public ItemStack getItemInMainHand() { return orAir(getItem(0)); }
    public void setItemInMainHand(ItemStack item) { setItem(0, item); }
    public ItemStack getItemInOffHand() { return orAir(getItem(40)); }
    public ItemStack getHelmet() { return getItem(39); }
    public void setHelmet(ItemStack item) { setItem(39, item); }

    private static ItemStack orAir(ItemStack it) {
        return it == null ? new ItemStack(Material.AIR) : it;
    }
}
