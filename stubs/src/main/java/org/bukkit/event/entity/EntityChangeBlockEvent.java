// Part of the Paper server stand-in (stubs/): a plain in-memory replacement of the server API.
package org.bukkit.event.entity;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;

public class EntityChangeBlockEvent extends EntityEvent implements Cancellable {
    private final Block block;

    public EntityChangeBlockEvent(Entity entity, Block block) {
        super(entity);
        this.block = block;
    }

    public Block getBlock() { return block; }
}
