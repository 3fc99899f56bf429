// Part of the Paper server stand-in (stubs/): a plain in-memory replacement of the server API.
package org.bukkit.inventory.meta;

import java.util.List;

import org.bukkit.FireworkEffect;

public interface FireworkMeta extends ItemMeta {
    void addEffect(FireworkEffect effect);

    List<FireworkEffect> getEffects();

    int getPower();

    void setPower(int power);
}
