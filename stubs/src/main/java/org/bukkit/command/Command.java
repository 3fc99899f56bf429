// Part of the Paper server stand-in (stubs/): a plain in-memory replacement of the server API.
package org.bukkit.command;

public class Command {
    private final String name;

    protected Command(String name) {
        this.name = name;
    }

    public String getName() { return name; }
}
