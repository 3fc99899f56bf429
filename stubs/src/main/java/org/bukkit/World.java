// Part of the Paper server stand-in (stubs/): a plain in-memory replacement of the server API.
package org.bukkit;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.Container;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/** A flat world: solid ground below y 64, air above, and the blocks that were changed. */
public class World {
    private record Pos(int x, int y, int z) {}

    private final String name;
    private final Map<Pos, Material> blocks = new HashMap<>();
    private final Map<Pos, Inventory> inventories = new HashMap<>();
    private final WorldBorder border = new WorldBorder(this);
    private boolean storm, thundering;
    private int weatherDuration, thunderDuration;
    private long time;
    private Difficulty difficulty = Difficulty.NORMAL;

    public World(String name) {
        this.name = name;
    }

    public String getName() { return name; }
    public int getMinHeight() { return -64; }
    public int getMaxHeight() { return 320; }
    public boolean hasStorm() { return storm; }
    public void setStorm(boolean storm) { this.storm = storm; }
    public boolean isThundering() { return thundering; }
    public void setThundering(boolean thundering) { this.thundering = thundering; }
    public void setWeatherDuration(int ticks) { weatherDuration = ticks; }
    public void setThunderDuration(int ticks) { thunderDuration = ticks; }
    public long getTime() { return time; }
    public void setTime(long time) { this.time = time; }
    public Difficulty getDifficulty() { return difficulty; }
    public void setDifficulty(Difficulty d) { difficulty = d; }
    public WorldBorder getWorldBorder() { return border; }

    public Block getBlockAt(int x, int y, int z) { return new Block(this, x, y, z); }
    public Block getBlockAt(Location l) { return getBlockAt(l.getBlockX(), l.getBlockY(), l.getBlockZ()); }

    /** The stand-in's block store, read and written through Block. */
    public Material typeAt(int x, int y, int z) {
        Material m = blocks.get(new Pos(x, y, z));
        if (m != null) return m;
        return y < 64 && y >= getMinHeight() ? Material.STONE : Material.AIR;
    }

    public void setTypeAt(int x, int y, int z, Material m) {
        blocks.put(new Pos(x, y, z), m);
        inventories.remove(new Pos(x, y, z));
    }

    /** The live inventory of the container block there. */
    public Inventory inventoryAt(int x, int y, int z) {
        return inventories.computeIfAbsent(new Pos(x, y, z), p -> new Inventory(27, new Location(this, x, y, z)));
    }

    public int getHighestBlockYAt(int x, int z, HeightMap map) {
        for (int y = getMaxHeight() - 1; y > getMinHeight(); y--) {
            Material m = typeAt(x, y, z);
            boolean blocking = m.isSolid() || m == Material.WATER;
            if (blocking && !(map == HeightMap.MOTION_BLOCKING_NO_LEAVES && m.name().endsWith("_LEAVES"))) return y;
        }
        return getMinHeight();
    }

    public int getHighestBlockYAt(Location l, HeightMap map) {
        return getHighestBlockYAt(l.getBlockX(), l.getBlockZ(), map);
    }

    /** The chest and barrel states in the 16 x 16 column. */
    public Chunk getChunkAt(int cx, int cz) {
        // Only chest and barrel states among blocks changed through setTypeAt are collected, while
        // a server chunk covers every block in it.
        List<BlockState> states = new ArrayList<>();
        for (Map.Entry<Pos, Material> e : blocks.entrySet()) {
            Pos p = e.getKey();
            if (p.x() >> 4 != cx || p.z() >> 4 != cz) continue;
            BlockState st = getBlockAt(p.x(), p.y(), p.z()).getState();
            if (st instanceof Container) states.add(st);
        }
        return new Chunk(states.toArray(new BlockState[0]));
    }

    public List<Entity> getEntities() {
        List<Entity> out = new ArrayList<>();
        for (Entity e : Bukkit.getServer().entities.values()) if (e.getWorld() == this) out.add(e);
        return out;
    }

    /**
     * Creates the entity and runs the setup before it enters the world. A living one fires
     * CreatureSpawnEvent (CUSTOM) first and stays out of the world when that is cancelled.
     */
    public <T extends Entity> T spawn(Location l, Class<T> type, Consumer<? super T> setup) {
        T e;
        try {
            e = type.getDeclaredConstructor().newInstance();
        } catch (InstantiationException | IllegalAccessException | NoSuchMethodException | InvocationTargetException ex) {
            throw new IllegalArgumentException("Cannot spawn " + type.getSimpleName(), ex);
        }
        e.teleport(l);
        if (setup != null) setup.accept(e);
        if (e instanceof LivingEntity le && Bukkit.getServer()
                .fire(new CreatureSpawnEvent(le, CreatureSpawnEvent.SpawnReason.CUSTOM)).isCancelled()) return e;
        Bukkit.getServer().entities.put(e.getUniqueId(), e);
        return e;
    }

    public Entity spawnEntity(Location l, EntityType type) {
        return spawn(l, type.getEntityClass(), null);
    }

    public Item dropItemNaturally(Location l, ItemStack item) {
        // The item lands exactly at the location, while Bukkit's dropItemNaturally adds a small
        // random offset.
        return spawn(l, Item.class, i -> i.setItemStack(item));
    }

    /**
     * Empty here, while a server shows the lightning flash and thunder to nearby players.
     */
    public void strikeLightningEffect(Location l) {}

    /**
     * Empty here, so no particles are shown.
     */
    public void spawnParticle(Particle p, Location l, int count, double dx, double dy, double dz, double extra) {}
}
