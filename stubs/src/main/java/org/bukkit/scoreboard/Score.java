// Part of the Paper server stand-in (stubs/): a plain in-memory replacement of the server API.
package org.bukkit.scoreboard;

public class Score {
    private final Objective objective;
    private final String entry;

    Score(Objective objective, String entry) {
        this.objective = objective;
        this.entry = entry;
    }

    public void setScore(int score) { objective.scores.put(entry, score); }
}
