// Part of the Paper server stand-in (stubs/): a plain in-memory replacement of the server API.
package org.bukkit.event.block;

import java.util.List;

import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;

public class BlockExplodeEvent extends BlockEvent implements Cancellable {
    private final List<Block> blocks;

    public BlockExplodeEvent(Block block, List<Block> blocks) {
        super(block);
        this.blocks = blocks;
    }

    public List<Block> blockList() { return blocks; }
}
