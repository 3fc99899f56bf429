// Part of the Paper server stand-in (stubs/): a plain in-memory replacement of the server API.
package org.bukkit.event;

/** Base of every event; the cancel flag serves the events that implement Cancellable. */
public abstract class Event {
    /** Whether a part of an event, such as using the item in hand, goes ahead. */
    public enum Result { DENY, DEFAULT }

    private boolean cancelled;

    public boolean isCancelled() { return cancelled; }
    public void setCancelled(boolean cancel) { cancelled = cancel; }
}
