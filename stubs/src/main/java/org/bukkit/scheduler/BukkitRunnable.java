// Part of the Paper server stand-in (stubs/): a plain in-memory replacement of the server API.
package org.bukkit.scheduler;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

public abstract class BukkitRunnable implements Runnable {
    private BukkitTask task;

    public BukkitTask runTaskTimer(Plugin plugin, long delay, long period) {
        task = Bukkit.getScheduler().runTaskTimer(plugin, this, delay, period);
        return task;
    }

    public void cancel() {
        if (task != null) task.cancel();
    }
}
