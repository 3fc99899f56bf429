// Part of the Paper server stand-in (stubs/): a plain in-memory replacement of the server API.
package org.bukkit.potion;

/**
 * Unlike Bukkit, a null type is stored here rather than rejected.
 */
public class PotionEffect {
    private final PotionEffectType type;
    private final int duration, amplifier;
    private final boolean ambient, particles, icon;

    public PotionEffect(PotionEffectType type, int duration, int amplifier) {
        this(type, duration, amplifier, false, true, true);
    }

    public PotionEffect(PotionEffectType type, int duration, int amplifier, boolean ambient, boolean particles, boolean icon) {
        this.type = type;
        this.duration = duration;
        this.amplifier = amplifier;
        this.ambient = ambient;
        this.particles = particles;
        this.icon = icon;
    }

    public PotionEffectType getType() { return type; }
    public int getAmplifier() { return amplifier; }
}
