// Part of the Paper server stand-in (stubs/): a plain in-memory replacement of the server API.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;

/** The server console: it has every permission and keeps the messages it receives. */
public class ConsoleCommandSender implements CommandSender {
    public final List<Component> messages = new ArrayList<>();

    @Override
    public String getName() { return "CONSOLE"; }
    @Override
    public boolean hasPermission(String permission) { return true; }
    @Override
    public void sendMessage(Component message) { messages.add(message); }
}
