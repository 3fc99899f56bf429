// Part of the Paper server stand-in (stubs/): a plain in-memory replacement of the server API.
package org.bukkit.entity;

public class Zombie extends Mob {
    private boolean baby, burnInDay = true;

    public boolean isBaby() { return baby; }
    public void setBaby(boolean baby) { this.baby = baby; }
    public boolean shouldBurnInDay() { return burnInDay; }
    public void setShouldBurnInDay(boolean burn) { burnInDay = burn; }
}
