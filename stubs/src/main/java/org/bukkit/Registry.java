// Part of the Paper server stand-in (stubs/): a plain in-memory replacement of the server API.
package org.bukkit;

import org.bukkit.enchantments.Enchantment;

public interface Registry<T> {
    Registry<Enchantment> ENCHANTMENT = Enchantment::getByKey;

    T get(NamespacedKey key);
}
