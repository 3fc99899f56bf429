package com.zenrevik;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.key.Key;
import net.kyori.adventure.sound.Sound;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;

/**
 * Central MiniMessage formatting. `<aqua>Hello <green>World</green></aqua>`
 * works because all user-facing text is passed through {@link #mm(String)}.
 */
public final class Msg {

    private static final MiniMessage MM = MiniMessage.miniMessage();
    private static final String DEFAULT_PREFIX = "<bold><grey>[<reset><yellow>Hunger Games<bold><grey>]<reset> ";
    /**
     * The prefix is shared by all callers and replaced on each init().
     */
    private static String prefix = DEFAULT_PREFIX;

    private Msg() {}

    public static void init(FileConfiguration cfg) {
        // Without a "prefix" key the built-in default stays.
        prefix = cfg.getString("prefix", DEFAULT_PREFIX);
    }

    /** MiniMessage -> Component. */
    public static Component mm(String s) { return MM.deserialize(s); }

    /** With the plugin prefix. */
    public static Component prefixed(String s) { return MM.deserialize(prefix + s); }

    public static void send(Audience to, String s) { to.sendMessage(prefixed(s)); }

    /** Escapes user input so that MiniMessage tags in names are not interpreted. */
    public static String esc(String s) { return MM.escapeTags(s); }

    public static void sound(Player p, String key, float volume, float pitch) {
        try {
            // Key.key throws on a malformed key. It is caught so a bad configured sound only stays
            // silent.
            p.playSound(Sound.sound(Key.key(key), Sound.Source.MASTER, volume, pitch));
        } catch (Exception ignored) { /* invalid or unknown sound key */ }
    }
}
