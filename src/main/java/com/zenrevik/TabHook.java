/*
 * Toggles a player's name tag through the TAB plugin's API, found by reflection, so the plugin
 * runs without it. ensure resolves the API object and methods once and caches the outcome; hide
 * and show route through call, which maps the player to its TAB counterpart by UUID.
 */
package com.zenrevik;

import java.lang.reflect.Method;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Optional TAB integration without a compile dependency: name tags are
 * toggled via TAB's own API through reflection if the TAB plugin is enabled.
 */
final class TabHook {

    private TabHook() {}

    /**
     * Set on the first ensure call and never reset, so if TAB is not enabled at that moment the
     * hook stays off.
     */
    private static boolean tried;
    private static boolean ok;
    private static Object api, nameTags;
    private static Method getPlayer, hide, show;

    private static boolean ensure() {
        if (tried) return ok;
        tried = true;
        try {
            if (!Bukkit.getPluginManager().isPluginEnabled("TAB")) return false;
            Class<?> apiClass = Class.forName("me.neznamy.tab.api.TabAPI");
            Class<?> playerClass = Class.forName("me.neznamy.tab.api.TabPlayer");
            Class<?> managerClass = Class.forName("me.neznamy.tab.api.nametag.NameTagManager");
            api = apiClass.getMethod("getInstance").invoke(null);
            nameTags = apiClass.getMethod("getNameTagManager").invoke(api);
            getPlayer = apiClass.getMethod("getPlayer", UUID.class);
            hide = managerClass.getMethod("hideNameTag", playerClass);
            show = managerClass.getMethod("showNameTag", playerClass);
            ok = api != null && nameTags != null;
        } catch (Throwable ignored) {
            // Any lookup failure, such as a missing class or a changed method signature, leaves
            // the hook off.
            ok = false;
        }
        return ok;
    }

    private static void call(Method m, Player p) {
        if (!ensure()) return;
        try {
            Object tp = getPlayer.invoke(api, p.getUniqueId());
            // A player TAB does not track yields null and is skipped; invocation errors are
            // swallowed.
            if (tp != null) m.invoke(nameTags, tp);
        } catch (Throwable ignored) {}
    }

    static void hide(Player p) {
        if (ensure()) call(hide, p);
    }

    static void show(Player p) {
        if (ensure()) call(show, p);
    }
}
