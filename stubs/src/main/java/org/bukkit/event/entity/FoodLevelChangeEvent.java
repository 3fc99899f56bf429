// Part of the Paper server stand-in (stubs/): a plain in-memory replacement of the server API.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;

public class FoodLevelChangeEvent extends EntityEvent implements Cancellable {
    private final int level;

    public FoodLevelChangeEvent(Entity entity, int level) {
        super(entity);
        this.level = level;
    }

    public int getFoodLevel() { return level; }
}
