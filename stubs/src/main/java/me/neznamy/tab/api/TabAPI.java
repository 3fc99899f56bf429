// Part of the Paper server stand-in (stubs/): a plain replacement of the TAB plugin API that TabHook calls.
package me.neznamy.tab.api;

import java.util.UUID;

import me.neznamy.tab.api.nametag.NameTagManager;

import org.bukkit.Bukkit;

public class TabAPI {
    private static final TabAPI INSTANCE = new TabAPI();
    private final NameTagManager nameTags = new NameTagManager();

    public static TabAPI getInstance() { return INSTANCE; }
    public NameTagManager getNameTagManager() { return nameTags; }

    /** The TAB player for an online player, or null. */
    public TabPlayer getPlayer(UUID id) {
        return Bukkit.getPlayer(id) == null ? null : new TabPlayer(id);
    }
}
