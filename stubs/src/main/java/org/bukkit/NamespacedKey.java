// Part of the Paper server stand-in (stubs/): a plain in-memory replacement of the server API.
package org.bukkit;

public record NamespacedKey(String namespace, String key) {
    public static NamespacedKey minecraft(String key) {
        return new NamespacedKey("minecraft", key);
    }
}
