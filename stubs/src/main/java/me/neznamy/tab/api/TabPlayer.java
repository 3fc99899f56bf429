// Part of the Paper server stand-in (stubs/): a plain replacement of the TAB plugin API that TabHook calls.
package me.neznamy.tab.api;

import java.util.UUID;

public class TabPlayer {
    private final UUID id;

    public TabPlayer(UUID id) {
        this.id = id;
    }

    public UUID getUniqueId() { return id; }
}
