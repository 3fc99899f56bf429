// Part of the Paper server stand-in (stubs/): a plain in-memory replacement of the server API.
package org.bukkit.entity;

import org.bukkit.inventory.ItemStack;

/** A dropped item stack lying in the world. */
public class Item extends Entity {
    private ItemStack stack;

    public ItemStack getItemStack() { return stack; }
    public void setItemStack(ItemStack stack) { this.stack = stack; }
}
