// Part of the Paper server stand-in (stubs/): a plain in-memory replacement of the server API.
package org.bukkit.event.player;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event.Result;
import org.bukkit.event.block.Action;

public class PlayerInteractEvent extends PlayerEvent implements Cancellable {
    private final Action action;
    private final Block clicked;
    private Result useItem = Result.DEFAULT;

    /** A click in the air has no block to use, so it arrives cancelled; the item still gets used. */
    public PlayerInteractEvent(Player player, Action action, Block clicked) {
        super(player);
        this.action = action;
        this.clicked = clicked;
        super.setCancelled(clicked == null);
    }

    /** Cancelling denies the item's use as well. */
    @Override
    public void setCancelled(boolean cancel) {
        super.setCancelled(cancel);
        useItem = cancel ? Result.DENY : Result.DEFAULT;
    }

    public Result useItemInHand() { return useItem; }

    public Action getAction() { return action; }
    public Block getClickedBlock() { return clicked; }
}
