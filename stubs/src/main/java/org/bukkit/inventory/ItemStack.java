// Part of the Paper server stand-in (stubs/): a plain in-memory replacement of the server API.
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.Component;

import org.bukkit.FireworkEffect;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.FireworkMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

/**
 * An in-memory item: getItemMeta and setItemMeta both copy the meta, so changes to a returned meta
 * only take effect once it is passed back to setItemMeta. Unlike Bukkit, there is no equals or
 * hashCode, so stacks compare by identity. setItemMeta also returns true without checking that the
 * meta suits the material.
 */
public class ItemStack implements Cloneable {
    private Material type;
    private int amount;
    private Map<Enchantment, Integer> enchantments = new HashMap<>();
    private Meta meta;

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() { return type; }
    public int getAmount() { return amount; }
    public Map<Enchantment, Integer> getEnchantments() { return Map.copyOf(enchantments); }
    public void addUnsafeEnchantment(Enchantment e, int level) { enchantments.put(e, level); }

    /** A copy of this item's meta (a new one of the material's kind when none is set), null for air. */
    public ItemMeta getItemMeta() {
        if (type == Material.AIR) return null;
        if (meta != null) return meta.clone();
        if (type.getMaxDurability() > 0) return new DamageMeta();
        if (type == Material.PLAYER_HEAD) return new HeadMeta();
        if (type == Material.FIREWORK_ROCKET) return new RocketMeta();
        return new Meta();
    }

    public boolean setItemMeta(ItemMeta m) {
        meta = m == null ? null : (Meta) m.clone();
        return true;
    }

    @Override
    public ItemStack clone() {
        try {
            ItemStack c = (ItemStack) super.clone();
            c.enchantments = new HashMap<>(enchantments);
            c.meta = meta == null ? null : meta.clone();
            return c;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    private static class Meta implements ItemMeta, Cloneable {
        private Component name;

        @Override
        public Component displayName() { return name; }
        @Override
        public void displayName(Component name) { this.name = name; }

        @Override
        public Meta clone() {
            try {
                return (Meta) super.clone();
            } catch (CloneNotSupportedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static final class DamageMeta extends Meta implements Damageable {
        private int damage;

        @Override
        public int getDamage() { return damage; }
        @Override
        public void setDamage(int damage) { this.damage = damage; }
    }

    private static final class HeadMeta extends Meta implements SkullMeta {
        private OfflinePlayer owner;

        @Override
        public boolean setOwningPlayer(OfflinePlayer owner) {
            this.owner = owner;
            return true;
        }
    }

    private static final class RocketMeta extends Meta implements FireworkMeta {
        private List<FireworkEffect> effects = new ArrayList<>();
        private int power;

        @Override
        public void addEffect(FireworkEffect effect) { effects.add(effect); }
        @Override
        public void setPower(int power) { this.power = power; }

        @Override
        public RocketMeta clone() {
            RocketMeta c = (RocketMeta) super.clone();
            c.effects = new ArrayList<>(effects);
            return c;
        }
    }
}
