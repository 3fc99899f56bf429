// Part of the Paper server stand-in (stubs/): a plain in-memory replacement of the server API.
package org.bukkit.event.world;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.block.BlockState;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

public class StructureGrowEvent extends Event implements Cancellable {
    private final Location location;
    private final List<BlockState> blocks;

    public StructureGrowEvent(Location location, List<BlockState> blocks) {
        this.location = location;
        this.blocks = blocks;
    }

    public Location getLocation() { return location; }
    public List<BlockState> getBlocks() { return blocks; }
}
