// Part of the Paper server stand-in (stubs/): a plain in-memory replacement of the server API.
package org.bukkit.inventory;

/** A mob's worn items and the chance of each dropping on death. */
public class EntityEquipment {
    private ItemStack helmet, chestplate, leggings, boots;
    private float helmetChance = 0.085f, chestplateChance = 0.085f, leggingsChance = 0.085f, bootsChance = 0.085f,
            mainHandChance = 0.085f;

    public ItemStack getHelmet() { return helmet; }
    public void setHelmet(ItemStack it) { helmet = it; }
    public ItemStack getChestplate() { return chestplate; }
    public void setChestplate(ItemStack it) { chestplate = it; }
    public void setLeggings(ItemStack it) { leggings = it; }
    public void setBoots(ItemStack it) { boots = it; }
    public void setHelmetDropChance(float c) { helmetChance = c; }
    public void setChestplateDropChance(float c) { chestplateChance = c; }
    public void setLeggingsDropChance(float c) { leggingsChance = c; }
    public void setBootsDropChance(float c) { bootsChance = c; }
    public void setItemInMainHandDropChance(float c) { mainHandChance = c; }
}
