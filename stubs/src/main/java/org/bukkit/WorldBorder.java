// Part of the Paper server stand-in (stubs/): a plain in-memory replacement of the server API.
package org.bukkit;

import java.util.concurrent.TimeUnit;

/** A square border; a size change over time follows the server's ticks. */
public class WorldBorder {
    private final World world;
    private double centerX, centerZ;
    private double from = 59999968, to = 59999968;
    private long startTick, ticks;
    private double damageAmount = 0.2, damageBuffer = 5;
    private int warningDistance = 5;

    WorldBorder(World world) {
        this.world = world;
    }

    public Location getCenter() { return new Location(world, centerX, 0, centerZ); }

    public void setCenter(Location l) {
        centerX = l.getX();
        centerZ = l.getZ();
    }

    public double getSize() {
        long done = Bukkit.getScheduler().currentTick() - startTick;
        return done >= ticks ? to : from + (to - from) * done / ticks;
    }

    public void setSize(double size) {
        setSize(size, TimeUnit.SECONDS, 0);
    }

    public void setSize(double size, TimeUnit unit, long time) {
        from = getSize();
        to = size;
        startTick = Bukkit.getScheduler().currentTick();
        ticks = unit.toMillis(time) / 50;
    }

    public boolean isInside(Location l) {
        double half = getSize() / 2;
        return l.getWorld() == world && Math.abs(l.getX() - centerX) <= half && Math.abs(l.getZ() - centerZ) <= half;
    }

    /**
     * These three values are only stored, and nothing here damages or warns entities near or
     * outside the border as a server does.
     */
    public void setDamageAmount(double d) { damageAmount = d; }
    public void setDamageBuffer(double d) { damageBuffer = d; }
    public void setWarningDistance(int d) { warningDistance = d; }
}
