// Part of the Paper server stand-in (stubs/): a plain in-memory replacement of the server API.
package org.bukkit.event;

public interface Cancellable {
    boolean isCancelled();

    void setCancelled(boolean cancel);
}
