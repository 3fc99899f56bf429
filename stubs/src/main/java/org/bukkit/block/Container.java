// Part of the Paper server stand-in (stubs/): a plain in-memory replacement of the server API.
package org.bukkit.block;

import org.bukkit.inventory.Inventory;

public class Container extends BlockState {
    public Container(Block block) {
        super(block);
    }

    /** The block's own live inventory. */
    public Inventory getInventory() {
        Block b = getBlock();
        return b.getWorld().inventoryAt(b.getX(), b.getY(), b.getZ());
    }
}
