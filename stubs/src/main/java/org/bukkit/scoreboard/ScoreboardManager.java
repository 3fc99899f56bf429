// Part of the Paper server stand-in (stubs/): a plain in-memory replacement of the server API.
package org.bukkit.scoreboard;

public class ScoreboardManager {
    private final Scoreboard main = new Scoreboard();

    public Scoreboard getMainScoreboard() { return main; }
    public Scoreboard getNewScoreboard() { return new Scoreboard(); }
}
