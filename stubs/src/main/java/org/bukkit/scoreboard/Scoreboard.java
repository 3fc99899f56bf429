// Part of the Paper server stand-in (stubs/): a plain in-memory replacement of the server API.
package org.bukkit.scoreboard;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.kyori.adventure.text.Component;

public class Scoreboard {
    private final Map<String, Objective> objectives = new LinkedHashMap<>();
    final Map<String, Team> teams = new LinkedHashMap<>();

    public Objective registerNewObjective(String name, Criteria criteria, Component displayName) {
        if (objectives.containsKey(name)) throw new IllegalArgumentException("Objective " + name + " already exists");
        Objective o = new Objective(name, displayName);
        objectives.put(name, o);
        return o;
    }

    /**
     * Several objectives can hold the same slot here, because setting a slot never clears it from
     * other objectives. Bukkit lets a slot hold only one. This method returns the first one
     * registered.
     */
    public Objective getObjective(DisplaySlot slot) {
        for (Objective o : objectives.values()) if (o.getDisplaySlot() == slot) return o;
        return null;
    }

    /** Every entry with a score, in the order they were first set. */
    public Set<String> getEntries() {
        Set<String> out = new LinkedHashSet<>();
        for (Objective o : objectives.values()) out.addAll(o.scores.keySet());
        return out;
    }

    public void resetScores(String entry) {
        for (Objective o : objectives.values()) o.scores.remove(entry);
    }

    public Team registerNewTeam(String name) {
        if (teams.containsKey(name)) throw new IllegalArgumentException("Team " + name + " already exists");
        Team t = new Team(this, name);
        teams.put(name, t);
        return t;
    }

    public Set<Team> getTeams() { return new LinkedHashSet<>(teams.values()); }

    public Team getEntryTeam(String entry) {
        for (Team t : teams.values()) if (t.entries.contains(entry)) return t;
        return null;
    }
}
