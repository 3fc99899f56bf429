// Part of the Paper server stand-in (stubs/): a plain in-memory replacement of the server API.
package org.bukkit.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;

public class PlayerRespawnEvent extends PlayerEvent {
    private Location respawn;

    public PlayerRespawnEvent(Player player, Location respawn) {
        super(player);
        this.respawn = respawn;
    }

    public Location getRespawnLocation() { return respawn; }
    public void setRespawnLocation(Location l) { respawn = l; }
}
