// Part of the Paper server stand-in (stubs/): a plain in-memory replacement of the server API.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;

public interface CommandSender extends Audience {
    String getName();

    boolean hasPermission(String permission);
}
