// Part of the Paper server stand-in (stubs/): a plain in-memory replacement of the server API.
package org.bukkit.event.player;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

public class PlayerBucketEmptyEvent extends PlayerEvent implements Cancellable {
    private final Block block;

    public PlayerBucketEmptyEvent(Player player, Block block) {
        super(player);
        this.block = block;
    }

    public Block getBlock() { return block; }
}
