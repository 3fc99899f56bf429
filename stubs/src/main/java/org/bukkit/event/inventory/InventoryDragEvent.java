// Part of the Paper server stand-in (stubs/): a plain in-memory replacement of the server API.
package org.bukkit.event.inventory;

import org.bukkit.event.Cancellable;
import org.bukkit.inventory.Inventory;

public class InventoryDragEvent extends InventoryEvent implements Cancellable {
    public InventoryDragEvent(Inventory inventory) {
        super(inventory);
    }
}
