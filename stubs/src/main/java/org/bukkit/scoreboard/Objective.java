// Part of the Paper server stand-in (stubs/): a plain in-memory replacement of the server API.
package org.bukkit.scoreboard;

import java.util.LinkedHashMap;
import java.util.Map;

import net.kyori.adventure.text.Component;

public class Objective {
    final Map<String, Integer> scores = new LinkedHashMap<>();
    private final String name;
    private final Component displayName;
    private DisplaySlot slot;

    Objective(String name, Component displayName) {
        this.name = name;
        this.displayName = displayName;
    }

    public DisplaySlot getDisplaySlot() { return slot; }
    public void setDisplaySlot(DisplaySlot slot) { this.slot = slot; }
    public Score getScore(String entry) { return new Score(this, entry); }
}
