// Part of the Paper server stand-in (stubs/): a plain in-memory replacement of the server API.
package org.bukkit.command;

public interface CommandExecutor {
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
