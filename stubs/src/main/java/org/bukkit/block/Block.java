// Part of the Paper server stand-in (stubs/): a plain in-memory replacement of the server API.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;

/** A handle on the block at a world's coordinates; its type lives in the world. */
public class Block {
    private final World world;
    private final int x, y, z;

    public Block(World world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public World getWorld() { return world; }
    public int getX() { return x; }
    public int getY() { return y; }
    public int getZ() { return z; }
    public Location getLocation() { return new Location(world, x, y, z); }
    public Material getType() { return world.typeAt(x, y, z); }
    public void setType(Material m) { setType(m, true); }
    public void setType(Material m, boolean physics) { world.setTypeAt(x, y, z, m); }
    public BlockData getBlockData() { return new BlockData(getType()); }
    public void setBlockData(BlockData data, boolean physics) { setType(data.getMaterial(), physics); }
    public boolean isLiquid() { return getType() == Material.WATER; }
    public boolean isPassable() { return !getType().isSolid(); }

    public Block getRelative(BlockFace f) {
        return world.getBlockAt(x + f.getModX(), y + f.getModY(), z + f.getModZ());
    }

    /** A snapshot of the block; chests and barrels give their container state. */
    public BlockState getState() {
        return switch (getType()) {
            case CHEST -> new Chest(this);
            case BARREL -> new Barrel(this);
            default -> new BlockState(this);
        };
    }
}
