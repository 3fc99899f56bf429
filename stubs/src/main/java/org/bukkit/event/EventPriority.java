// Part of the Paper server stand-in (stubs/): a plain in-memory replacement of the server API.
package org.bukkit.event;

/** Handlers run from LOWEST to MONITOR. */
public enum EventPriority { LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR }
