// Part of the Paper server stand-in (stubs/): a plain in-memory replacement of the server API.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;

public class EntityDamageEvent extends EntityEvent implements Cancellable {
    public enum DamageCause {
        CUSTOM, ENTITY_ATTACK, FALL, DROWNING, FIRE, FIRE_TICK, LAVA, HOT_FLOOR, BLOCK_EXPLOSION,
        ENTITY_EXPLOSION, VOID, STARVATION, SUFFOCATION, MAGIC, POISON
    }

    private final DamageCause cause;
    private final double damage;

    public EntityDamageEvent(Entity damagee, DamageCause cause, double damage) {
        super(damagee);
        this.cause = cause;
        this.damage = damage;
    }

    public DamageCause getCause() { return cause; }
    public double getDamage() { return damage; }
    /** The stand-in has no armor or effect reductions. */
    public double getFinalDamage() { return damage; }
}
