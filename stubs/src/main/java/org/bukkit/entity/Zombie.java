// Part of the Paper server stand-in (stubs/): a plain in-memory replacement of the server API.
package org.bukkit.entity;

public class Zombie extends Mob {
    private boolean baby, burnInDay = true;

    public void setBaby(boolean baby) { this.baby = baby; }
    public void setShouldBurnInDay(boolean burn) { burnInDay = burn; }
}
