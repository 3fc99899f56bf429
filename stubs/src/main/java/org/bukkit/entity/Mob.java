// Part of the Paper server stand-in (stubs/): a plain in-memory replacement of the server API.
package org.bukkit.entity;

public class Mob extends LivingEntity {
    private LivingEntity target;

    public LivingEntity getTarget() { return target; }
    public void setTarget(LivingEntity target) { this.target = target; }
}
