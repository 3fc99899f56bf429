// Part of the Paper server stand-in (stubs/): a plain in-memory replacement of the server API.
package org.bukkit.scoreboard;

import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.kyori.adventure.text.format.NamedTextColor;

public class Team {
    public enum Option { NAME_TAG_VISIBILITY }

    public enum OptionStatus { ALWAYS, NEVER, FOR_OWN_TEAM }

    private final Scoreboard board;
    private final String name;
    final Set<String> entries = new LinkedHashSet<>();
    private final Map<Option, OptionStatus> options = new EnumMap<>(Option.class);
    private NamedTextColor color;
    private boolean friendlyFire = true, seeFriendlyInvisibles = true;

    Team(Scoreboard board, String name) {
        this.board = board;
        this.name = name;
    }

    public Set<String> getEntries() { return Set.copyOf(entries); }
    public void addEntry(String entry) {
        Team old = board.getEntryTeam(entry);
        if (old != null) old.removeEntry(entry);
        entries.add(entry);
    }
    public boolean removeEntry(String entry) { return entries.remove(entry); }
    public void color(NamedTextColor color) { this.color = color; }
    public OptionStatus getOption(Option o) { return options.getOrDefault(o, OptionStatus.ALWAYS); }
    public void setOption(Option o, OptionStatus s) { options.put(o, s); }
    public void setAllowFriendlyFire(boolean v) { friendlyFire = v; }
    public void setCanSeeFriendlyInvisibles(boolean v) { seeFriendlyInvisibles = v; }
    /**
     * Unlike Bukkit, the team stays usable after this call instead of throwing
     * IllegalStateException on later calls.
     */
    public void unregister() { board.teams.remove(name); }
}
