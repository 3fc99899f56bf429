// Part of the Paper server stand-in (stubs/): a plain in-memory replacement of the server API.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.title.Title;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.event.player.PlayerGameModeChangeEvent;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.scoreboard.Scoreboard;

/** A player; chat messages, titles and action bars are kept as received. */
public class Player extends LivingEntity implements CommandSender, OfflinePlayer {
    public final List<Component> messages = new ArrayList<>();
    public final List<Title> titles = new ArrayList<>();
    public final List<Component> actionBars = new ArrayList<>();

    private final String name;
    private final PlayerInventory inventory = new PlayerInventory();
    private boolean op, online, glowing;
    private int food = 20, fireTicks, freezeTicks, level;
    private float saturation = 5f, exp, fallDistance;
    private GameMode mode = GameMode.SURVIVAL;
    private Scoreboard scoreboard;
    private Entity spectatorTarget;

    public Player(String name) {
        this.name = name;
        // The same id on every start, as a server in offline mode gives.
        id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public String getName() { return name; }
    /**
     * Every permission is granted exactly when the player is op, whereas Bukkit also applies each
     * permission's own default and any permission attachments.
     */
    @Override
    public boolean hasPermission(String permission) { return op; }
    public void setOp(boolean op) { this.op = op; }
    public boolean isOnline() { return online; }
    public void setOnline(boolean online) { this.online = online; }

    @Override
    public void sendMessage(Component message) { messages.add(message); }
    @Override
    public void sendActionBar(Component message) { actionBars.add(message); }
    @Override
    public void showTitle(Title title) { titles.add(title); }
    /**
     * Does nothing in this stub, whereas Paper plays the hurt animation for the player.
     */
    public void playHurtAnimation(float yaw) {}

    public PlayerInventory getInventory() { return inventory; }
    public int getFoodLevel() { return food; }
    public void setFoodLevel(int food) { this.food = food; }
    public float getSaturation() { return saturation; }
    public void setSaturation(float saturation) { this.saturation = saturation; }
    public int getFireTicks() { return fireTicks; }
    public void setFireTicks(int ticks) { fireTicks = ticks; }
    public void setFreezeTicks(int ticks) { freezeTicks = ticks; }
    public int getMaxFreezeTicks() { return 140; }
    public int getLevel() { return level; }
    public void setLevel(int level) { this.level = level; }
    public float getExp() { return exp; }
    public void setExp(float exp) { this.exp = exp; }
    public void setFallDistance(float d) { fallDistance = d; }
    public void setGlowing(boolean glowing) { this.glowing = glowing; }
    public Entity getSpectatorTarget() { return spectatorTarget; }
    public void setSpectatorTarget(Entity target) { spectatorTarget = target; }
    /**
     * The eye height is fixed at 1.62 here, whereas Bukkit uses the current pose, so a sneaking or
     * swimming player's eyes sit lower.
     */
    public Location getEyeLocation() { return getLocation().add(0, 1.62, 0); }
    public boolean isInWater() { return getWorld().getBlockAt(getLocation()).getType() == Material.WATER; }

    public Scoreboard getScoreboard() {
        return scoreboard != null ? scoreboard : Bukkit.getScoreboardManager().getMainScoreboard();
    }

    public void setScoreboard(Scoreboard board) { scoreboard = board; }
    public GameMode getGameMode() { return mode; }

    /** Fires PlayerGameModeChangeEvent and applies the mode only if it is not cancelled. */
    public void setGameMode(GameMode m) {
        if (m != mode && !Bukkit.getServer().fire(new PlayerGameModeChangeEvent(this, m)).isCancelled()) mode = m;
    }
}
