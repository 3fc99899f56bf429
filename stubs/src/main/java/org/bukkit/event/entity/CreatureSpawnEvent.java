// Part of the Paper server stand-in (stubs/): a plain in-memory replacement of the server API.
package org.bukkit.event.entity;

import org.bukkit.Location;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Cancellable;

public class CreatureSpawnEvent extends EntityEvent implements Cancellable {
    public enum SpawnReason { NATURAL, CUSTOM }

    private final SpawnReason reason;

    public CreatureSpawnEvent(LivingEntity entity, SpawnReason reason) {
        super(entity);
        this.reason = reason;
    }

    public Location getLocation() { return entity.getLocation(); }
    public SpawnReason getSpawnReason() { return reason; }
}
