// Part of the Paper server stand-in (stubs/): a plain in-memory replacement of the server API.
package org.bukkit.scheduler;

public interface BukkitTask {
    void cancel();
}
