// Part of the Paper server stand-in (stubs/): a plain in-memory replacement of the server API.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.Map;

import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.projectiles.ProjectileSource;

public class LivingEntity extends Entity implements ProjectileSource {
    private final Map<Attribute, AttributeInstance> attributes = new EnumMap<>(Attribute.class);
    private final Map<PotionEffectType, PotionEffect> effects = new EnumMap<>(PotionEffectType.class);
    private final EntityEquipment equipment = new EntityEquipment();
    private double health = 20;
    private boolean removeWhenFarAway = true, canPickupItems;

    public AttributeInstance getAttribute(Attribute a) {
        // Every attribute exists here and is created on first call, whereas Bukkit returns null
        // for an attribute the entity type does not have.
        return attributes.computeIfAbsent(a, AttributeInstance::new);
    }

    public double getHealth() { return health; }

    public void setHealth(double h) {
        double max = getAttribute(Attribute.MAX_HEALTH).getValue();
        if (h < 0 || h > max) throw new IllegalArgumentException("Health must be between 0 and " + max + ", got " + h);
        health = h;
    }

    /** Dead once its health is down to 0 (a player until they respawn). */
    public boolean isDead() { return health <= 0; }

    /** Adding an effect replaces one of the same type. */
    public boolean addPotionEffect(PotionEffect e) {
        effects.put(e.getType(), e);
        return true;
    }

    public void removePotionEffect(PotionEffectType t) { effects.remove(t); }
    public PotionEffect getPotionEffect(PotionEffectType t) { return effects.get(t); }
    public Collection<PotionEffect> getActivePotionEffects() { return new ArrayList<>(effects.values()); }
    public EntityEquipment getEquipment() { return equipment; }
    public void setRemoveWhenFarAway(boolean v) { removeWhenFarAway = v; }
    public void setCanPickupItems(boolean v) { canPickupItems = v; }
}
