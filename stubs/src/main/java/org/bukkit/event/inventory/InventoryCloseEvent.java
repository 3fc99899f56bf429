// Part of the Paper server stand-in (stubs/): a plain in-memory replacement of the server API.
package org.bukkit.event.inventory;

import org.bukkit.inventory.Inventory;

public class InventoryCloseEvent extends InventoryEvent {
    public InventoryCloseEvent(Inventory inventory) {
        super(inventory);
    }
}
