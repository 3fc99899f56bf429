// Part of the Paper server stand-in (stubs/): a plain in-memory replacement of the server API.
package org.bukkit.potion;

public enum PotionEffectType {
    SPEED, SLOWNESS, STRENGTH, JUMP_BOOST, REGENERATION, FIRE_RESISTANCE, POISON, HUNGER, GLOWING, SLOW_FALLING
}
