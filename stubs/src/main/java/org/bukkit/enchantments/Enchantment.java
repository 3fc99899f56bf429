// Part of the Paper server stand-in (stubs/): a plain in-memory replacement of the server API.
package org.bukkit.enchantments;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.NamespacedKey;

public final class Enchantment {
    private static final Map<NamespacedKey, Enchantment> BY_KEY = new HashMap<>();

    static {
        for (String k : new String[]{"sharpness", "power"}) {
            NamespacedKey key = NamespacedKey.minecraft(k);
            BY_KEY.put(key, new Enchantment(key));
        }
    }

    private final NamespacedKey key;

    private Enchantment(NamespacedKey key) {
        this.key = key;
    }

    /** The enchantment with that key, or null; Registry.ENCHANTMENT looks up here. */
    public static Enchantment getByKey(NamespacedKey key) {
        return BY_KEY.get(key);
    }
}
