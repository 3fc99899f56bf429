// Part of the Paper server stand-in (stubs/): a plain in-memory replacement of the server API.
package org.bukkit;

import java.util.Locale;

/** The materials that the plugin, its config.yml and the tests name. */
public enum Material {
    AIR(0, 0), WATER(0, 0),
    STONE(true), OAK_PLANKS(true), OAK_LEAVES(true), RED_STAINED_GLASS(true),
    IRON_BLOCK(true), BEACON(true), CHEST(true), BARREL(true), CARVED_PUMPKIN(true), PLAYER_HEAD(false),
    WOODEN_SWORD(1, 59), STONE_SWORD(1, 131), IRON_SWORD(1, 250), DIAMOND_SWORD(1, 1561), BOW(1, 384),
    LEATHER_CHESTPLATE(1, 80), IRON_HELMET(1, 165), IRON_CHESTPLATE(1, 240),
    IRON_BOOTS(1, 195), DIAMOND_CHESTPLATE(1, 528), TOTEM_OF_UNDYING(1, 0),
    ARROW(64, 0), BREAD(64, 0), APPLE(64, 0), COOKED_BEEF(64, 0), GOLDEN_APPLE(64, 0),
    ENCHANTED_GOLDEN_APPLE(64, 0), COAL(64, 0), IRON_INGOT(64, 0), GOLD_INGOT(64, 0), DIAMOND(64, 0),
    FIREWORK_ROCKET(64, 0);

    private final int maxStack;
    private final short durability;
    private final boolean solid;

    /** A block that is also an item. */
    Material(boolean solid) {
        this(64, 0, solid);
    }

    /** An item; a max stack of 0 is not an item at all (air and fluids). */
    Material(int maxStack, int durability) {
        this(maxStack, durability, false);
    }

    Material(int maxStack, int durability, boolean solid) {
        this.maxStack = maxStack;
        this.durability = (short) durability;
        this.solid = solid;
    }

    public boolean isItem() { return maxStack > 0; }
    public boolean isSolid() { return solid; }
    public int getMaxStackSize() { return maxStack; }
    public short getMaxDurability() { return durability; }

    public static Material matchMaterial(String name) {
        String n = name.trim().toUpperCase(Locale.ROOT);
        if (n.startsWith("MINECRAFT:")) n = n.substring(10);
        try {
            return valueOf(n.replace(' ', '_'));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
