// Part of the Paper server stand-in (stubs/): a plain in-memory replacement of the server API.
package org.bukkit.inventory.meta;

public interface Damageable extends ItemMeta {
    int getDamage();

    void setDamage(int damage);
}
