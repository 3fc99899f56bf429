// Part of the Paper server stand-in (stubs/): a plain in-memory replacement of the server API.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;

/** The block as it was when the state was taken, or as a change will set it. */
public class BlockState {
    private final Block block;
    private BlockData data;

    public BlockState(Block block) {
        this.block = block;
        this.data = block.getBlockData();
    }

    public Block getBlock() { return block; }
    public World getWorld() { return block.getWorld(); }
    public Location getLocation() { return block.getLocation(); }
    public BlockData getBlockData() { return data; }
    public void setType(Material m) { data = new BlockData(m); }
}
