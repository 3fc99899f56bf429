// Part of the Paper server stand-in (stubs/): a plain in-memory replacement of the server API.
package org.bukkit;

import org.bukkit.block.BlockState;

/** A 16 x 16 column; the stand-in only lists its containers. */
public class Chunk {
    private final BlockState[] tileEntities;

    Chunk(BlockState[] tileEntities) {
        this.tileEntities = tileEntities;
    }

    public BlockState[] getTileEntities(boolean useSnapshot) {
        return tileEntities.clone();
    }
}
