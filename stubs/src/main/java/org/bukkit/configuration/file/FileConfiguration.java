// Part of the Paper server stand-in (stubs/): a plain in-memory replacement of the server API.
package org.bukkit.configuration.file;

import org.bukkit.configuration.ConfigurationSection;

public class FileConfiguration extends ConfigurationSection {
}
