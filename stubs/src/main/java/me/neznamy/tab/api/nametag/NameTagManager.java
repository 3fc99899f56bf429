// Part of the Paper server stand-in (stubs/): a plain replacement of the TAB plugin API that TabHook calls.
package me.neznamy.tab.api.nametag;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import me.neznamy.tab.api.TabPlayer;

/** Keeps which players' name tags are hidden. */
public class NameTagManager {
    private final Set<UUID> hidden = new HashSet<>();

    public void hideNameTag(TabPlayer p) { hidden.add(p.getUniqueId()); }
    public void showNameTag(TabPlayer p) { hidden.remove(p.getUniqueId()); }
    public boolean hasHiddenNameTag(TabPlayer p) { return hidden.contains(p.getUniqueId()); }
}
