// Part of the Paper server stand-in (stubs/): a plain in-memory replacement of the server API.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;

public class BlockFadeEvent extends BlockEvent implements Cancellable {
    public BlockFadeEvent(Block block) {
        super(block);
    }
}
