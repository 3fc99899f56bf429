// Part of the Paper server stand-in (stubs/): a plain in-memory replacement of the server API.
package org.bukkit.block.data;

import org.bukkit.Material;

/** A block's data; in the stand-in just its material. */
public class BlockData {
    private final Material material;

    public BlockData(Material material) {
        this.material = material;
    }

    public Material getMaterial() { return material; }
}
