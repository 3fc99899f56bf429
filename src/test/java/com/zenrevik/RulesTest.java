/*
 * Checks the rules the plugin's jobs rest on: arena bounds, loot parsing and cornucopia tiers,
 * stats that survive a save and load, border damage, team play, the time limit, the lobby's choice
 * of arena and restoring health. Loot, Arena and StatsManager are built and queried directly. The
 * match tests call setup and match, then advance the server tick by tick through seconds and
 * until. Each test starts from the short, calm config that PluginTest enables and sets only the
 * keys it needs before setup.
 */
package com.zenrevik;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scoreboard.Team;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The rules that the jobs rest on. */
class RulesTest extends PluginTest {

    @Test
    void arenaContainsTheBoundsBlockInclusiveElseAHorizontalCircle() {
        Arena a = new Arena("x");
        // With no center and no bounds, nothing is inside.
        assertFalse(a.contains(loc(0, 64, 0), 100));
        a.center = loc(0.5, 64, 0.5);
        // dx 3 and dz 4 give a distance of exactly 5, so the circle is inclusive and y is ignored.
        assertTrue(a.contains(loc(3.5, 200, 4.5), 5));
        assertFalse(a.contains(loc(3.6, 64, 4.5), 5));
        a.pos1 = loc(12, 70, 12);
        // Corners come in either order and are taken by block: 10.7 and 10.2 floor to 10, giving
        // blocks 10 to 12 in x and z and 60 to 70 in y.
        a.pos2 = loc(10.7, 60, 10.2);
        // 12.9 and 70.9 lie in the last blocks of the box, and those still count.
        assertTrue(a.contains(loc(12.9, 70.9, 10), 0));
        assertTrue(a.contains(loc(10, 60, 12.5), 0));
        assertFalse(a.contains(loc(13, 65, 11), 0));
        assertFalse(a.contains(loc(11, 71, 11), 0));
        // Once bounds are set the circle no longer counts, even at radius 100.
        assertFalse(a.contains(loc(0.5, 64, 0.5), 100));
        assertFalse(a.contains(new Location(new World("other"), 11, 65, 11), 0));
    }

    private static Loot loot(String yaml) {
        YamlConfiguration c = new YamlConfiguration();
        c.loadFromString(yaml);
        return new Loot(c, Logger.getLogger("loot"));
    }

    @Test
    void lootEntriesParseAmountsClampStacksAndSkipWhatIsUnknown() {
        // ARROW 100 clamps to a stack of 64, "5-2" reads as 2 to 5, the sword's 3 clamps to 1 and
        // it loses its bogus enchant, and the last three entries yield nothing.
        Loot loot = loot("""
                loot:
                  map:
                    min-items: 3
                    max-items: 3
                    items:
                      - {item: ARROW, amount: 100}
                      - {item: bread, amount: "5-2", weight: 3}
                      - {item: "minecraft:iron_sword", amount: 3, weight: 0, enchants: {SHARPNESS: 3, bogus: 1}, name: "<red>Blade"}
                      - {item: NOT_A_THING}
                      - {item: WATER}
                      - just text
                """);
        Map<Material, Set<Integer>> amounts = new HashMap<>();
        // The fixed seed and 400 draws make every expected amount appear, the zero-weight sword
        // included.
        for (ItemStack it : loot.map.roll(new Random(7), 400)) {
            amounts.computeIfAbsent(it.getType(), k -> new java.util.TreeSet<>()).add(it.getAmount());
            if (it.getType() == Material.IRON_SWORD) {
                assertEquals(Map.of(Registry.ENCHANTMENT.get(NamespacedKey.minecraft("sharpness")), 3), it.getEnchantments());
                assertEquals("Blade", plain(it.getItemMeta().displayName()));
            }
        }
        assertEquals(Map.of(Material.ARROW, Set.of(64), Material.BREAD, Set.of(2, 3, 4, 5), Material.IRON_SWORD, Set.of(1)), amounts);
        assertEquals(3, loot.map.roll(new Random()).size());
        // The airdrop section is absent, so it keeps a range of 3 to 6 but has no items and rolls
        // nothing.
        assertEquals(3, loot.airdrop.min);
        assertEquals(6, loot.airdrop.max);
        assertTrue(loot.airdrop.roll(new Random(), 5).isEmpty());
        assertTrue(Set.of(Material.COAL, Material.IRON_INGOT, Material.GOLD_INGOT, Material.DIAMOND)
                .contains(loot.hordeDrops.roll(new Random()).get(0).getType()));
    }

    @Test
    void cornucopiaTiersAddTheTightestBracketsBonus() {
        Loot loot = loot("""
                loot:
                  cornucopia:
                    base: {min-items: 1, max-items: 1, items: [{item: APPLE}]}
                    tiers:
                      - {max-alive-percent: 50, bonus-items: 2, items: [{item: DIAMOND}]}
                      - {max-alive-percent: 25, bonus-items: 3, items: [{item: GOLD_INGOT}]}
                """);
        // tierFor takes alive and total: 1 of 4 is 25%, which lies inside both brackets, and the
        // tighter 25 wins; 3 of 4 fits neither, and 0 of 0 also gives -1.
        assertEquals(25, loot.tierFor(1, 4));
        assertEquals(50, loot.tierFor(2, 4));
        assertEquals(-1, loot.tierFor(3, 4));
        assertEquals(-1, loot.tierFor(0, 0));
        // At 25% the base apple comes first, then the tier's 3 bonus gold ingots; at 50% the
        // result is 1 + 2 items.
        assertEquals(List.of(Material.APPLE, Material.GOLD_INGOT, Material.GOLD_INGOT, Material.GOLD_INGOT),
                loot.cornucopia(new Random(), 1, 4).stream().map(ItemStack::getType).toList());
        assertEquals(3, loot.cornucopia(new Random(), 2, 4).size());
        assertEquals(1, loot.cornucopia(new Random(), 3, 4).size());
    }

    @Test
    void statsAddUpRankAndComeBackFromTheirFile() {
        UUID a = UUID.randomUUID(), b = UUID.randomUUID();
        // The arguments run id, name, kills, seconds survived, won and died, as the totals below
        // show.
        plugin.stats().record(a, "a", 1, 120, false, true);
        plugin.stats().record(a, "a2", 2, 300, true, false);
        plugin.stats().record(b, "b", 5, 10, false, true);
        plugin.stats().save();
        // A new manager that loads the saved file shows the stats persist.
        StatsManager loaded = new StatsManager(plugin);
        loaded.load();
        StatsManager.Stats st = loaded.get(a);
        // The newer name replaces the older one; below are kills 1+2, two games, one win, one
        // death, and survival 120+300 with a best of 300.
        assertEquals("a2", st.name);
        assertEquals(List.of(3, 2, 1, 1, 420L, 300L), List.of(st.kills, st.games, st.wins, st.deaths, st.survivalTotal, st.survivalBest));
        // b leads kills 5 to 3, while a leads survival.
        assertEquals(b, loaded.top("kills", 10).get(0).getKey());
        assertEquals(a, loaded.top("survival", 10).get(0).getKey());
        assertEquals(1, loaded.top("deaths", 1).size());
        assertNull(loaded.get(UUID.randomUUID()));
    }

    @Test
    void borderDamageIsItsBaseBeforeTheShrinkAndItsMaxWhenTheFinalSizeIsNotSmaller() {
        set("border.shrink-start-seconds", 100);
        // Starting the shrink at 100 seconds keeps the border at its initial 41 throughout the
        // test.
        setup("A", 100, 2);
        Player a = server.join("a"), b = server.join("b");
        match("A", a, b);
        // x 140.5 is 40 blocks from the center at 100.5, past the border's half-width of 20.5.
        b.teleport(loc(140.5, 64, 0.5));
        seconds(1);
        assertEquals(19, b.getHealth());
        set("border.final-size", 50);
        seconds(1);
        // A final size of 50, not below 41, raises the damage to its maximum: 19 - 6 = 13 after
        // one more second.
        assertEquals(13, b.getHealth());
        assertTrue(b.actionBars.stream().anyMatch(c -> plain(c).equals("⚠ OUTSIDE THE BORDER -6.0 HP/s")));
    }

    @Test
    void teamsKeepFriendlyFireOffAndTheLastTeamStandingWinsTogether() {
        set("game.mode", "TEAMS");
        setup("A", 100, 4);
        Player a = server.join("a"), b = server.join("b"), c = server.join("c"), d = server.join("d");
        Game g = match("A", a, b, c, d);
        Team team = a.getScoreboard().getEntryTeam("a");
        assertEquals(2, team.getEntries().size());
        assertEquals(2, a.getScoreboard().getTeams().size());
        assertEquals(Team.OptionStatus.NEVER, team.getOption(Team.Option.NAME_TAG_VISIBILITY));
        List<Player> mates = List.of(b, c, d).stream().filter(p -> team.getEntries().contains(p.getName())).toList();
        List<Player> foes = List.of(b, c, d).stream().filter(p -> !mates.contains(p)).toList();
        // Friendly fire is off, so the mate keeps all 20 health.
        server.attack(a, mates.get(0), 5);
        assertEquals(20, mates.get(0).getHealth());
        server.attack(a, foes.get(0), 30);
        server.tick(1);
        assertEquals(Game.State.RUNNING, g.state());
        // The second foe's death leaves only a's team, which ends the match with both of its
        // members as victors.
        server.attack(a, foes.get(1), 30);
        server.tick(1);
        assertEquals(Game.State.ENDING, g.state());
        assertTrue(titled(mates.get(0), "VICTORY!"));
        assertTrue(said(a).contains("The victor(s): a, " + mates.get(0).getName()));
    }

    @Test
    void atTheTimeLimitTheSurvivorsTiedOnKillsWinTogether() {
        set("game.duration-seconds", 3);
        setup("A", 100, 4);
        Player a = server.join("a"), b = server.join("b"), c = server.join("c"), d = server.join("d");
        match("A", a, b, c, d);
        // a and c each kill once and survive, tied on kills, so the victors may be listed in
        // either order.
        server.attack(a, b, 30);
        server.attack(c, d, 30);
        seconds(3);
        assertTrue(said(a).contains("Time is up!"));
        assertTrue(said(a).contains("The victor(s): a, c") || said(a).contains("The victor(s): c, a"), said(a));
    }

    @Test
    void lobbyPicksAnArenaWithRoomForEveryoneThenNotTheLastOnePlayed() {
        setup("A", 100, 2);
        setup("B", 200, 3);
        Player a = server.join("a"), b = server.join("b"), c = server.join("c");
        for (Player p : List.of(a, b, c)) run(p, "hg join");
        run(admin, "hg start");
        // Three players fit only B's 3 spawns, so A gets no game.
        until(() -> game("B") != null && game("B").state() == Game.State.FREEZE, 200);
        assertNull(game("A"));
        run(admin, "hg stop B");
        until(() -> game("B").state() == Game.State.WAITING, 20);
        // Two players fit both arenas, and B was played last, so A is chosen.
        run(a, "hg join");
        run(b, "hg join");
        run(admin, "hg start");
        until(() -> game("A") != null && game("A").state() == Game.State.FREEZE, 200);
    }

    @Test
    void aRestoredPlayersHealthStaysWithinTheirMaximum() {
        setup("A", 100, 2);
        Player p = server.join("p");
        // The player joins with 35 of 40 health; after the maximum drops to 20, leaving restores
        // health capped at 20.
        p.getAttribute(Attribute.MAX_HEALTH).setBaseValue(40);
        p.setHealth(35);
        run(p, "hg join");
        p.getAttribute(Attribute.MAX_HEALTH).setBaseValue(20);
        run(p, "hg leave");
        assertEquals(20, p.getHealth());
    }
}
