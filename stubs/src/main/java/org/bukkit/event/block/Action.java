// Part of the Paper server stand-in (stubs/): a plain in-memory replacement of the server API.
package org.bukkit.event.block;

public enum Action { RIGHT_CLICK_BLOCK, RIGHT_CLICK_AIR }
