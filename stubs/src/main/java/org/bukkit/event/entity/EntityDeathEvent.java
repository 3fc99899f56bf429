// Part of the Paper server stand-in (stubs/): a plain in-memory replacement of the server API.
package org.bukkit.event.entity;

import java.util.List;

import org.bukkit.entity.LivingEntity;
import org.bukkit.inventory.ItemStack;

public class EntityDeathEvent extends EntityEvent {
    private final List<ItemStack> drops;
    private int droppedExp;

    public EntityDeathEvent(LivingEntity entity, List<ItemStack> drops) {
        super(entity);
        this.drops = drops;
    }

    @Override
    public LivingEntity getEntity() { return (LivingEntity) entity; }
    public List<ItemStack> getDrops() { return drops; }
    public void setDroppedExp(int exp) { droppedExp = exp; }
}
