/*
 * Captures a player's inventory, potion effects, health, food, saturation, fire ticks, experience,
 * game mode, location and scoreboard through capture, and writes all of them back in restore. Item
 * stacks are cloned and the effects copied into a new list, so changes made to the live player
 * later do not reach the saved values.
 */
package com.zenrevik;

import java.util.ArrayList;
import java.util.Collection;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.scoreboard.Scoreboard;

/**
 * What the lobby and the game reset on a player, saved before they join and given back when
 * they leave.
 */
final class PlayerSnapshot {

    /** Storage, armor and off hand, as copies. */
    private final ItemStack[] contents;
    private final Collection<PotionEffect> effects;
    private final double health;
    private final int food;
    private final float saturation;
    private final int fireTicks;
    private final int level;
    private final float exp;
    private final GameMode mode;
    private final Location location;
    private final Scoreboard scoreboard;

    private PlayerSnapshot(Player p) {
        contents = p.getInventory().getContents();
        // Each non-null stack is replaced by its clone, so items changed or used up during the
        // game leave the saved inventory as it was.
        for (int i = 0; i < contents.length; i++) if (contents[i] != null) contents[i] = contents[i].clone();
        effects = new ArrayList<>(p.getActivePotionEffects());
        health = p.getHealth();
        food = p.getFoodLevel();
        saturation = p.getSaturation();
        fireTicks = p.getFireTicks();
        level = p.getLevel();
        exp = p.getExp();
        mode = p.getGameMode();
        // Location is mutable, so a clone keeps the return point fixed if the player's location
        // object is changed later.
        location = p.getLocation().clone();
        scoreboard = p.getScoreboard();
    }

    static PlayerSnapshot capture(Player p) {
        return new PlayerSnapshot(p);
    }

    void restore(Player p, HungerGamesPlugin plugin) {
        // The lock goes first, or GameListener.onGameMode would cancel the return to the old mode.
        plugin.unlockMode(p.getUniqueId());
        p.getInventory().setContents(contents);
        // Every effect now on the player is removed by type before the saved ones are added, so
        // nothing granted in the lobby or the game is kept.
        for (PotionEffect e : new ArrayList<>(p.getActivePotionEffects())) p.removePotionEffect(e.getType());
        for (PotionEffect e : effects) p.addPotionEffect(e);
        AttributeInstance max = p.getAttribute(Attribute.MAX_HEALTH);
        // setHealth rejects values above the maximum, so a saved 20 with a current maximum of 10
        // restores 10.
        p.setHealth(max == null ? health : Math.min(health, max.getValue()));
        p.setFoodLevel(food);
        p.setSaturation(saturation);
        p.setFireTicks(fireTicks);
        p.setLevel(level);
        p.setExp(exp);
        p.setGameMode(mode);
        p.teleport(location);
        p.setScoreboard(scoreboard);
        TabHook.show(p);
    }
}
