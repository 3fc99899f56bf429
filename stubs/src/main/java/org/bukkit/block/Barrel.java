// Part of the Paper server stand-in (stubs/): a plain in-memory replacement of the server API.
package org.bukkit.block;

public class Barrel extends Container {
    public Barrel(Block block) {
        super(block);
    }
}
