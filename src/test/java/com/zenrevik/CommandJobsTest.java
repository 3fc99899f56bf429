/*
 * Drives each /hg subcommand through run and checks the replies with said and consoleSaid,
 * together with the player, arena and world state the command leaves behind. Arenas are built with
 * setup and the arena subcommands, games are started with match or freeze, and restart checks that
 * lobby and arena data come back from disk. ownThings and assertOwnThingsBack give a player a
 * known inventory, effect, mode, position and scoreboard, and check that join, spectate and leave
 * hand all of these back.
 */
package com.zenrevik;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Scoreboard;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The /hg commands. */
class CommandJobsTest extends PluginTest {

    @Test
    void helpListsTheCommandsAndTheAdminLineOnlyForAdmins() {
        Player p = server.join("p");
        run(p, "hg");
        run(admin, "hg");
        run(admin, "hg nonsense");
        assertTrue(said(p).contains("/hg join - join the waiting lobby"));
        assertTrue(said(p).contains("/hg stats [player] - your stats"));
        assertFalse(said(p).contains("/hg start|stop"));
        // Splitting with limit -1 keeps trailing empty parts, so the number of pieces minus one
        // counts the matches: "hg" and "hg nonsense" each print the admin line once, giving 2.
        assertEquals(2, said(admin).split("/hg start\\|stop \\[arena], /hg setlobby, /hg reload, /hg arena", -1).length - 1);
    }

    @Test
    void joinSavesAndClearsThePlayerAndParksThemInTheLobby() {
        Player p = server.join("p");
        run(p, "hg join");
        // The lobby is checked before setup has run, so this first join is refused.
        assertTrue(said(p).contains("The waiting lobby has not been set up yet."));
        setup("A", 100, 2);
        // The player is moved to X 30.5 first, so the later X of 0.5 shows that joining moved
        // them.
        p.teleport(loc(30.5, 64, 30.5));
        p.getInventory().setItem(3, new ItemStack(Material.BREAD, 5));
        p.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, 100, 0));
        p.setHealth(5);
        p.setFoodLevel(3);
        p.setLevel(7);
        run(p, "hg join");
        assertTrue(p.getInventory().isEmpty());
        assertTrue(p.getActivePotionEffects().isEmpty());
        // Health, food and level come back as 20, 20 and 0 from the 5, 3 and 7 set above.
        assertEquals(20, p.getHealth());
        assertEquals(20, p.getFoodLevel());
        assertEquals(0, p.getLevel());
        // The switch to creative is refused while the player is in the lobby, so the mode stays
        // adventure.
        p.setGameMode(GameMode.CREATIVE);
        assertEquals(GameMode.ADVENTURE, p.getGameMode());
        assertEquals(0.5, p.getLocation().getX());
        assertNotNull(p.getScoreboard().getObjective(DisplaySlot.SIDEBAR));
        run(p, "hg join");
        assertTrue(said(p).contains("You are already in a game."));
        // The console sender is not a player, so join is refused.
        run(server.getConsoleSender(), "hg join");
        assertTrue(consoleSaid().contains("Players only."));
    }

    /** Things of the player's own, which the lobby and the game clear and a restore gives back. */
    private Scoreboard ownThings(Player p) {
        p.getInventory().setItem(0, new ItemStack(Material.IRON_SWORD));
        // Armor slots run boots, leggings, chestplate, helmet, so index 2 holds the chestplate.
        p.getInventory().setArmorContents(new ItemStack[]{null, null, new ItemStack(Material.IRON_CHESTPLATE), null});
        p.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, 100, 1));
        p.setGameMode(GameMode.CREATIVE);
        p.teleport(loc(7.5, 64, 9.5));
        // The scoreboard from before joining is returned so that assertOwnThingsBack can check
        // with assertSame that the same instance comes back.
        return p.getScoreboard();
    }

    private static void assertOwnThingsBack(Player p, Scoreboard board) {
        assertEquals(Material.IRON_SWORD, p.getInventory().getItem(0).getType());
        assertEquals(Material.IRON_CHESTPLATE, p.getInventory().getArmorContents()[2].getType());
        assertEquals(1, p.getPotionEffect(PotionEffectType.SPEED).getAmplifier());
        assertEquals(GameMode.CREATIVE, p.getGameMode());
        // Z 9.5 is the position ownThings teleported the player to.
        assertEquals(9.5, p.getLocation().getZ());
        assertSame(board, p.getScoreboard());
    }

    @Test
    void leaveGivesBackWhatJoinSaved() {
        setup("A", 100, 2);
        Player p = server.join("p");
        // Leaving before joining anything is refused.
        run(p, "hg leave");
        assertTrue(said(p).contains("You are not in a game."));
        Scoreboard board = ownThings(p);
        run(p, "hg join");
        run(p, "hg leave");
        assertOwnThingsBack(p, board);
        assertTrue(said(p).contains("You left the lobby."));
    }

    @Test
    void spectateWatchesFromAboveTheCenterAndLeaveReturns() {
        Player p = server.join("p");
        run(p, "hg spectate");
        assertTrue(said(p).contains("No game to spectate."));
        setup("A", 100, 2);
        run(admin, "hg arena create B");
        // B was only just created and has no center, so spectating it is refused.
        run(p, "hg spectate B");
        assertTrue(said(p).contains("This arena has no center set."));
        Scoreboard board = ownThings(p);
        run(p, "hg spectate A");
        assertTrue(p.getInventory().isEmpty());
        assertEquals(GameMode.SPECTATOR, p.getGameMode());
        // The spectator is placed above the center of A, at Y 79 and X 100.5.
        assertEquals(79, p.getLocation().getY());
        assertEquals(100.5, p.getLocation().getX());
        // While spectating, the player sees a different scoreboard from their own.
        assertNotSame(board, p.getScoreboard());
        run(p, "hg spectate A");
        assertTrue(said(p).contains("You are already in a game."));
        run(p, "hg leave");
        assertOwnThingsBack(p, board);
    }

    @Test
    void topRanksByTypeAndShowsSurvivalInMinutes() {
        run(admin, "hg top");
        assertTrue(said(admin).contains("No games have been played yet."));
        // The arguments are kills, seconds survived, a win flag and a death flag, as the stats
        // test shows: 125 seconds prints as 2m 5s and 60 as 1m 0s.
        plugin.stats().record(UUID.randomUUID(), "ann", 3, 125, true, false);
        plugin.stats().record(UUID.randomUUID(), "bo", 5, 60, false, true);
        run(admin, "hg top");
        // "Survival" in capitals still selects the survival table, and "foo" is answered with the
        // list of types.
        run(admin, "hg top Survival");
        run(admin, "hg top foo");
        // bo leads kills with 5 to 3, while ann leads survival with 125 seconds to 60.
        assertTrue(said(admin).contains("Top 10 - kills\n[Hunger Games] 1. bo - 5\n[Hunger Games] 2. ann - 3\n"));
        assertTrue(said(admin).contains("Top 10 - survival\n[Hunger Games] 1. ann - 2m 5s\n[Hunger Games] 2. bo - 1m 0s\n"));
        assertTrue(said(admin).contains("Types: kills, wins, survival, games, deaths"));
    }

    @Test
    void statsShowOnesOwnOrACachedPlayersStats() {
        Player p = server.join("Pia");
        run(p, "hg stats");
        assertTrue(said(p).contains("No stats found."));
        plugin.stats().record(p.getUniqueId(), "Pia", 2, 179, true, false);
        // The name is given in lower case and still finds Pia.
        run(admin, "hg stats pia");
        // The 179 seconds print as 2m 59s for the longest survival, while the total shows only the
        // whole minutes, 2m.
        assertTrue(said(admin).contains("Stats for Pia\n[Hunger Games] Games: 1 Wins: 1 Kills: 2 Deaths: 0\n"
                + "[Hunger Games] Longest survival: 2m 59s | Total survived: 2m"));
        run(admin, "hg stats nobody");
        assertTrue(said(admin).contains("No stats found."));
    }

    @Test
    void listShowsTheLobbyAndEachArena() {
        run(admin, "hg list");
        assertTrue(said(admin).contains("No arenas created yet."));
        setup("A", 100, 2);
        run(admin, "hg arena create B");
        run(server.join("p"), "hg join");
        // Earlier replies are cleared so that the assertEquals below compares only the two list
        // outputs.
        admin.messages.clear();
        run(admin, "hg list");
        run(admin, "hg arena list");
        // The lobby line counts the one player who joined; A is ready with room for 2, and B is
        // still incomplete with 0/0; both list commands print the same three lines.
        String lines = "Lobby: 1 waiting\n[Hunger Games] A - ready | WAITING | players: 0/2\n"
                + "[Hunger Games] B - incomplete | WAITING | players: 0/0\n";
        assertEquals("[Hunger Games] " + lines + "[Hunger Games] " + lines, said(admin));
    }

    @Test
    void setLobbyIsKeptAcrossARestart() throws Exception {
        // runAt issues the command with the admin standing at the given location, which becomes
        // the lobby.
        runAt(admin, loc(5.5, 70, -3.5), "hg setlobby");
        assertTrue(said(admin).contains("Waiting lobby set."));
        // After the restart the lobby is read back from arenas.yml, with its Y, Z and world
        // unchanged.
        restart();
        assertEquals(70, plugin.arenas().mainLobby.getY());
        assertEquals(-3.5, plugin.arenas().mainLobby.getZ());
        assertSame(world, plugin.arenas().mainLobby.getWorld());
    }

    @Test
    void arenaSetupIsSavedAtOnceAndRefusesWhatItCannotDo() throws Exception {
        setup("A", 100, 2);
        runAt(admin, loc(100.5, 90, 0.5), "hg arena setspectate A");
        // Arena names are matched without regard to case, so "a" collides with "A".
        run(admin, "hg arena create a");
        run(admin, "hg arena setcenter Nope");
        run(server.getConsoleSender(), "hg arena addspawn A");
        assertTrue(said(admin).contains("That arena already exists."));
        assertTrue(said(admin).contains("Unknown arena."));
        assertTrue(consoleSaid().contains("Players only."));
        run(admin, "hg arena create B");
        run(admin, "hg arena delete B");
        restart();
        // The lower-case name finds the arena created as A.
        Arena a = plugin.arenas().get("a");
        assertEquals(2, a.spawns.size());
        assertEquals(90, a.spectate.getY());
        // The pos1 Z of -20 comes from the bounds that setup gave A.
        assertEquals(-20, a.pos1.getZ());
        assertTrue(a.ready());
        assertNull(plugin.arenas().get("B"));
        run(admin, "hg arena clearspawns A");
        // a is the Arena loaded by the restart, so clearspawns acts on this same object.
        assertTrue(a.spawns.isEmpty());
        setup("C", 200, 2);
        // C has a game running, so adding a spawn to it or deleting it is refused.
        match("C", server.join("p"));
        run(admin, "hg arena addspawn C");
        run(admin, "hg arena delete C");
        assertTrue(said(admin).contains("Wait until the game in that arena is finished."));
        assertTrue(said(admin).contains("A game is running in that arena."));
    }

    @Test
    void bordersTakeASizeOrAutoFromTheConsole() {
        setup("A", 100, 2);
        run(server.getConsoleSender(), "hg arena setborder A 80");
        run(server.getConsoleSender(), "hg arena setfinalborder A auto");
        // "big" is not a number, and 4 is below the minimum of 5; neither is stored, so 80
        // remains.
        run(server.getConsoleSender(), "hg arena setborder A big");
        run(server.getConsoleSender(), "hg arena setborder A 4");
        assertEquals(80, plugin.arenas().get("A").borderSize);
        // "auto" for the final border is stored as 0.
        assertEquals(0, plugin.arenas().get("A").borderFinal);
        assertTrue(consoleSaid().contains("Start border size for A: 80."));
        assertTrue(consoleSaid().contains("Final border size for A: auto."));
        assertTrue(consoleSaid().contains("That is not a number."));
        assertTrue(consoleSaid().contains("The size must be at least 5 (or auto)."));
    }

    @Test
    void scanRegistersTheChestsAndBarrelsInsideTheBounds() {
        setup("A", 100, 2);
        world.getBlockAt(105, 64, 5).setType(Material.CHEST);
        world.getBlockAt(80, 70, -20).setType(Material.BARREL);
        // The chest at X 121 and the one at Y 81 lie outside A's bounds, so only the first two are
        // registered.
        world.getBlockAt(121, 64, 0).setType(Material.CHEST);
        world.getBlockAt(100, 81, 0).setType(Material.CHEST);
        run(admin, "hg arena scan A");
        assertTrue(said(admin).contains("Registered 2 loot chests/barrels."));
        assertEquals(2, plugin.arenas().get("A").chests.size());
    }

    @Test
    void infoShowsPointsBorderSpawnsAndChests() {
        setup("A", 100, 3);
        world.getBlockAt(105, 64, 5).setType(Material.CHEST);
        world.getBlockAt(115, 64, 15).setType(Material.CHEST);
        run(admin, "hg arena scan A");
        run(admin, "hg arena setborder A 60");
        run(server.getConsoleSender(), "hg arena info A");
        // Of the two scanned chests, one is counted as cornucopia.
        assertTrue(consoleSaid().contains(
                "A: center yes, spectate no, bounds yes, border 60, spawns 3, chests 2 (cornucopia 1)"));
    }

    @Test
    void startNeedsOnlyOnePlayerAndStopEndsTheGame() {
        setup("A", 100, 2);
        Player p = server.join("p");
        p.setGameMode(GameMode.CREATIVE);
        // freeze starts a game with one player, which shortens the lobby countdown.
        freeze("A", p);
        assertTrue(said(admin).contains("Lobby countdown shortened"));
        run(admin, "hg stop A");
        assertTrue(said(admin).contains("Game stopped."));
        // Stopping gives the player back their creative mode.
        assertEquals(GameMode.CREATIVE, p.getGameMode());
        until(() -> game("A").state() == Game.State.WAITING, 20);
        // After A returns to waiting there is no game to stop, so the bare stop is refused.
        run(admin, "hg stop");
        assertTrue(said(admin).contains("No such game."));
    }

    @Test
    void reloadRereadsThePrefixAndTheLootTables() throws Exception {
        File cfg = new File(plugin.getDataFolder(), "config.yml");
        assertTrue(cfg.exists());
        // The prefix carries a colour tag that plain strips, and the loot table for map chests is
        // reduced to a single diamond entry.
        Files.writeString(cfg.toPath(), "prefix: '<red>[HG] '\nloot:\n  map:\n    items:\n      - {item: DIAMOND}\n");
        run(admin, "hg reload");
        assertEquals("[HG] Config reloaded.", plain(admin.messages.get(0)));
        // Since diamond is the only entry, every item rolled from the reloaded map table must be a
        // diamond.
        for (ItemStack it : plugin.loot().map.roll(new Random())) assertEquals(Material.DIAMOND, it.getType());
    }

    @Test
    void playersWithoutTheAdminPermissionAreRefused() {
        Player p = server.join("p");
        for (String c : List.of("setlobby", "start", "stop", "reload", "arena create X", "arena list")) run(p, "hg " + c);
        // Each of the six commands is refused, so the message appears exactly 6 times, and neither
        // the lobby nor X is created.
        assertEquals(6, said(p).split("You do not have permission to do that.", -1).length - 1);
        assertNull(plugin.arenas().mainLobby);
        assertNull(plugin.arenas().get("X"));
    }

    @Test
    void tabCompletesSubcommandsArenasTopTypesAndAuto() {
        run(admin, "hg arena create Forest");
        Player p = server.join("p");
        // A player without admin rights is offered only the six player subcommands.
        assertEquals(List.of("join", "leave", "spectate", "top", "stats", "list"), server.complete(p, "hg "));
        // "s" matches spectate, stats, start, stop and setlobby, so positions 2 to 4 hold the
        // three admin entries.
        assertEquals(List.of("start", "stop", "setlobby"), server.complete(admin, "hg s").subList(2, 5));
        // The typed prefix "SE" is matched regardless of case.
        assertEquals(List.of("setspectate", "setcenter", "setborder", "setfinalborder"), server.complete(admin, "hg arena SE"));
        assertEquals(List.of("Forest"), server.complete(admin, "hg arena info f"));
        assertEquals(List.of("Forest"), server.complete(p, "hg spectate "));
        assertEquals(List.of("survival"), server.complete(p, "hg top su"));
        // After an arena name, setborder suggests auto as its value.
        assertEquals(List.of("auto"), server.complete(admin, "hg arena setborder Forest "));
    }
}
