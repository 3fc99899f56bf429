package com.zenrevik;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.logging.Logger;

import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Weighted random loot tables read from the config. Each entry can carry a weight (spawn
 * chance), an amount (or amount range), enchantments and a display name. Cornucopia tier
 * bonuses depend on the share of tributes still alive.
 */
public final class Loot {

    /**
     * min and max are the stack size range of one rolled item.
     */
    private record Entry(Material material, int weight, int min, int max,
                         Map<Enchantment, Integer> enchants, String name) {}

    /**
     * A weighted loot pool. {@code min}/{@code max} describe how many items
     * it rolls normally - {@link #roll(Random)} picks a random count in
     * that range, but callers can roll an exact count instead when they need
     * one (e.g. the cornucopia's fixed tier bonus).
     */
    public static final class Table {
        private final List<Entry> entries = new ArrayList<>();
        /**
         * This is the sum of all entry weights. pick() draws a number from 0 to totalWeight - 1.
         */
        private int totalWeight;
        public final int min;
        public final int max;

        Table(List<?> items, int min, int max, Logger log) {
            // A negative min becomes 0, and a max below min is raised to min.
            this.min = Math.max(0, min);
            this.max = Math.max(this.min, max);
            if (items == null) return;
            for (Object o : items) parse(o, log);
        }

        private void parse(Object o, Logger log) {
            // Entries that are not maps are skipped without a warning.
            if (!(o instanceof Map<?, ?> m)) return;
            Object id = m.get("item");
            Material mat = id == null ? null : Material.matchMaterial(String.valueOf(id));
            if (mat == null || !mat.isItem()) { log.warning("Unknown loot item: " + id); return; }
            // The weight is at least 1, so every entry can be drawn and totalWeight > 0 whenever
            // entries exist.
            int weight = Math.max(1, toInt(m.get("weight"), 1));
            int[] amt = amount(m.get("amount"));
            Map<Enchantment, Integer> ench = new HashMap<>();
            if (m.get("enchants") instanceof Map<?, ?> em) {
                for (var e : em.entrySet()) {
                    // Lowercase the key and look it up under the minecraft namespace.
                    String key = String.valueOf(e.getKey()).toLowerCase(Locale.ROOT);
                    Enchantment en = Registry.ENCHANTMENT.get(NamespacedKey.minecraft(key));
                    if (en != null) ench.put(en, toInt(e.getValue(), 1));
                    else log.warning("Unknown enchantment in loot: " + key);
                }
            }
            String name = m.get("name") == null ? null : String.valueOf(m.get("name"));
            entries.add(new Entry(mat, weight, amt[0], amt[1], ench, name));
            totalWeight += weight;
        }

        /** Rolls this pool's configured min..max item count (see the field docs). */
        public List<ItemStack> roll(Random r) {
            // With min 2 and max 4, nextInt(3) gives 0 to 2, so 2 to 4 items are rolled.
            return roll(r, min + r.nextInt((max - min) + 1));
        }

        /** Rolls exactly {@code count} items from this pool (weighted, per count). */
        public List<ItemStack> roll(Random r, int count) {
            List<ItemStack> out = new ArrayList<>();
            // An empty pool yields nothing. This also keeps nextInt(0), which throws, from being
            // reached.
            if (entries.isEmpty()) return out;
            for (int i = 0; i < count; i++) out.add(build(pick(r), r));
            return out;
        }

        private Entry pick(Random r) {
            // With weights 8, 6, 4 and 1 (total 19): 0-7 coal, 8-13 iron, 14-17 gold, 18 diamond.
            int roll = r.nextInt(totalWeight);
            for (Entry e : entries) {
                roll -= e.weight();
                if (roll < 0) return e;
            }
            return entries.get(entries.size() - 1);
        }

        private static ItemStack build(Entry e, Random r) {
            int amount = e.min() + (e.max() > e.min() ? r.nextInt(e.max() - e.min() + 1) : 0);
            // The amount is clamped to 1 up to the material's max stack. An amount of 0 gives 1,
            // and 100 arrows give 64.
            ItemStack it = new ItemStack(e.material(), Math.max(1, Math.min(amount, e.material().getMaxStackSize())));
            // The unsafe variant accepts levels above the vanilla maximum and enchantments that do
            // not normally fit the item.
            for (var en : e.enchants().entrySet()) it.addUnsafeEnchantment(en.getKey(), en.getValue());
            if (e.name() != null) {
                ItemMeta meta = it.getItemMeta();
                if (meta != null) {
                    // Item display names render italic by default, so italic is turned off
                    // explicitly.
                    meta.displayName(Msg.mm(e.name()).decoration(TextDecoration.ITALIC, false));
                    it.setItemMeta(meta);
                }
            }
            return it;
        }
    }

    /** One cornucopia tier: bonus items rolled when the alive percentage is at most {@code maxPercent}. */
    public record Tier(int maxPercent, int bonus, Table table) {}

    public final Table map;
    public final Table airdrop;
    public final Table cornucopia;
    public final Table hordeDrops;
    private final List<Tier> tiers = new ArrayList<>();

    public Loot(FileConfiguration c, Logger log) {
        map = table(c.getConfigurationSection("loot.map"), 2, 4, log);
        airdrop = table(c.getConfigurationSection("loot.airdrop"), 3, 6, log);
        cornucopia = table(c.getConfigurationSection("loot.cornucopia.base"), 6, 10, log);
        // Mutt horde drops; built-in defaults when the config has none.
        List<?> hd = c.getList("events.mutt-horde.drops");
        // Horde drops roll exactly one item per call (min = max = 1).
        hordeDrops = new Table(hd != null ? hd : List.of(
                Map.of("item", "COAL", "weight", 8, "amount", "1-3"),
                Map.of("item", "IRON_INGOT", "weight", 6, "amount", "1-2"),
                Map.of("item", "GOLD_INGOT", "weight", 4, "amount", "1-2"),
                Map.of("item", "DIAMOND", "weight", 1)), 1, 1, log);
        for (Map<?, ?> m : c.getMapList("loot.cornucopia.tiers")) {
            int maxPercent = toInt(m.get("max-alive-percent"), 0);
            int bonus = toInt(m.get("bonus-items"), 1);
            Object items = m.get("items");
            tiers.add(new Tier(maxPercent, bonus,
                    new Table(items instanceof List<?> l ? l : List.of(), bonus, bonus, log)));
        }
        // Ascending order makes the first match the smallest bracket that still holds the
        // percentage. With tiers 25 and 50, 20% picks 25.
        tiers.sort(Comparator.comparingInt(Tier::maxPercent));
    }

    private static Table table(ConfigurationSection s, int dmin, int dmax, Logger log) {
        // A missing section gives an empty pool that still carries the default counts.
        if (s == null) return new Table(List.of(), dmin, dmax, log);
        return new Table(s.getList("items"), s.getInt("min-items", dmin), s.getInt("max-items", dmax), log);
    }

    /** Percentage of tributes still alive; 100.0 when the total is zero or less. */
    private static double percent(int alive, int maxTotal) {
        if (maxTotal <= 0) return 100.0;
        // Example: 3 of 12 alive gives 25.0.
        return alive * 100.0 / maxTotal;
    }

    /** Base cornucopia chest plus the bonus of the first tier whose bracket the alive percentage
     *  falls into. The base pool rolls its min-items..max-items count; the bonus is the tier's
     *  fixed bonus-items count. */
    public List<ItemStack> cornucopia(Random r, int alive, int maxTotal) {
        List<ItemStack> out = cornucopia.roll(r);
        double pct = percent(alive, maxTotal);
        for (Tier t : tiers) {
            if (pct <= t.maxPercent()) {
                out.addAll(t.table().roll(r, t.bonus()));
                break;
            }
        }
        return out;
    }

    /** Percent bracket the alive percentage falls into (-1 = no bonus tier). */
    public int tierFor(int alive, int maxTotal) {
        double pct = percent(alive, maxTotal);
        for (Tier t : tiers) if (pct <= t.maxPercent()) return t.maxPercent();
        return -1;
    }

    /** Clears an inventory and places the loot at random slots. */
    public static void fill(Inventory inv, List<ItemStack> items, Random r) {
        inv.clear();
        List<Integer> slots = new ArrayList<>();
        for (int i = 0; i < inv.getSize(); i++) slots.add(i);
        // Items go to shuffled slots. Items beyond the inventory size are not placed.
        Collections.shuffle(slots, r);
        for (int i = 0; i < items.size() && i < slots.size(); i++)
            inv.setItem(slots.get(i), items.get(i));
    }

    private static int toInt(Object o, int def) {
        if (o instanceof Number n) return n.intValue();
        if (o instanceof String s) {
            // Strings are trimmed. Unparsable text falls back to def.
            try { return Integer.parseInt(s.trim()); } catch (NumberFormatException ignored) {}
        }
        return def;
    }

    private static int[] amount(Object o) {
        if (o instanceof Number n) return new int[]{n.intValue(), n.intValue()};
        // "3-1" is normalised to 1..3. Anything that fails to parse, such as "-2", falls through
        // to toInt below.
        if (o instanceof String s && s.contains("-")) {
            String[] p = s.split("-", 2);
            try {
                int a = Integer.parseInt(p[0].trim()), b = Integer.parseInt(p[1].trim());
                return new int[]{Math.min(a, b), Math.max(a, b)};
            } catch (NumberFormatException ignored) {}
        }
        int v = toInt(o, 1);
        return new int[]{v, v};
    }
}
