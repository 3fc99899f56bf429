// Part of the Paper server stand-in (stubs/): a plain in-memory replacement of the server API.
package org.bukkit.inventory.meta;

import net.kyori.adventure.text.Component;

public interface ItemMeta {
    Component displayName();

    void displayName(Component name);

    ItemMeta clone();
}
