// Part of the Paper server stand-in (stubs/): a plain in-memory replacement of the server API.
package org.bukkit.entity;

public enum EntityType {
    ZOMBIE(Zombie.class), SKELETON(Mob.class), SPIDER(Mob.class);

    private final Class<? extends Entity> entityClass;

    EntityType(Class<? extends Entity> entityClass) {
        this.entityClass = entityClass;
    }

    public Class<? extends Entity> getEntityClass() { return entityClass; }
}
