package com.zenrevik;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.inventory.ItemStack;

/**
 * Runtime state of a tribute (a participating player in a game).
 */
final class Tribute {
    final UUID id;
    final String name;
    PlayerSnapshot snapshot;
    boolean alive = true;
    /** Disconnected without dying. */
    boolean left = false;
    int kills;
    int team;
    /**
     * Seconds, the same unit StatsManager.record takes.
     */
    int survived;

    int cold;
    int strikeCooldown;
    Location spawn;            // assigned starting spot
    Location deathLoc;         // where the player died
    UUID lastAttacker;         // last attacker
    long lastAttackAt;         // timestamp of the last hit taken
    ItemStack lastWeapon;      // weapon of the last hit
    String lastMuttOf;

    Tribute(UUID id, String name) {
        this.id = id;
        this.name = name;
    }
}
