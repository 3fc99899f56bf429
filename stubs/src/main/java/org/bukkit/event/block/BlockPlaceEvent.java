// Part of the Paper server stand-in (stubs/): a plain in-memory replacement of the server API.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

public class BlockPlaceEvent extends BlockEvent implements Cancellable {
    private final BlockState replaced;
    private final Player player;

    public BlockPlaceEvent(Block placed, BlockState replaced, Player player) {
        super(placed);
        this.replaced = replaced;
        this.player = player;
    }

    public BlockState getBlockReplacedState() { return replaced; }
    public Player getPlayer() { return player; }
}
