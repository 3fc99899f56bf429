// Part of the Paper server stand-in (stubs/): a plain in-memory replacement of the server API.
package org.bukkit.block;

import org.bukkit.inventory.Inventory;

public class Chest extends Container {
    public Chest(Block block) {
        super(block);
    }

    public Inventory getBlockInventory() { return getInventory(); }
}
