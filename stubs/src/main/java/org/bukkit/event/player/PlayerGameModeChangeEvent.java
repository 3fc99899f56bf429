// Part of the Paper server stand-in (stubs/): a plain in-memory replacement of the server API.
package org.bukkit.event.player;

import org.bukkit.GameMode;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

public class PlayerGameModeChangeEvent extends PlayerEvent implements Cancellable {
    private final GameMode mode;

    public PlayerGameModeChangeEvent(Player player, GameMode mode) {
        super(player);
        this.mode = mode;
    }

    public GameMode getNewGameMode() { return mode; }
}
