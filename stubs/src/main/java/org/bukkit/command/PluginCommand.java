// Part of the Paper server stand-in (stubs/): a plain in-memory replacement of the server API.
package org.bukkit.command;

import java.util.List;

/** A command from plugin.yml, run through its executor and completed through its TabCompleter. */
public class PluginCommand extends Command {
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(String name) {
        super(name);
    }

    public void setExecutor(CommandExecutor executor) { this.executor = executor; }
    public void setTabCompleter(TabCompleter completer) { this.completer = completer; }

    public boolean execute(CommandSender sender, String label, String[] args) {
        return executor != null && executor.onCommand(sender, this, label, args);
    }

    public List<String> tabComplete(CommandSender sender, String label, String[] args) {
        return completer == null ? List.of() : completer.onTabComplete(sender, this, label, args);
    }
}
