// Part of the Paper server stand-in (stubs/): a plain in-memory replacement of the server API.
package org.bukkit.event.inventory;

import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;

public abstract class InventoryEvent extends Event {
    private final Inventory inventory;

    protected InventoryEvent(Inventory inventory) {
        this.inventory = inventory;
    }

    public Inventory getInventory() { return inventory; }
}
