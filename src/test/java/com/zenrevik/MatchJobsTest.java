/*
 * Runs whole matches on a simulated server and checks what players and the world see at each
 * phase: the lobby countdown, freeze, grace, border, weather, events, refills, airdrops, bounties,
 * deaths, the win and the reset that follows. Config values are changed with set, mostly before
 * setup, to keep timings short, and seconds, tick and until advance the clock. Guards are tested
 * by firing Bukkit events through server.fire and reading isCancelled or the use-item result. The
 * final tests cover disabling and re-enabling the plugin, name-tag hiding through TabAPI, and
 * sidebar contents.
 */
package com.zenrevik;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.neznamy.tab.api.TabAPI;
import me.neznamy.tab.api.TabPlayer;

import org.bukkit.Difficulty;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.AbstractArrow;
import org.bukkit.entity.Firework;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.entity.Zombie;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBurnEvent;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.EntityTargetLivingEntityEvent;
import org.bukkit.event.entity.FoodLevelChangeEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.world.StructureGrowEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The match, the world around it, the plugin's lifecycle, name tags and sidebars. */
class MatchJobsTest extends PluginTest {

    @Test
    void lobbyCountsDownPicksAReadyArenaAndTheRestWait() {
        set("game.lobby-countdown-seconds", 2);
        setup("A", 100, 2);
        run(admin, "hg arena create B");
        Player a = server.join("a"), b = server.join("b"), c = server.join("c"), d = server.join("d");
        run(a, "hg join");
        // Alone for 2 seconds, a gets no countdown; only b's arrival announces that enough
        // tributes have gathered.
        seconds(2);
        run(b, "hg join");
        seconds(1);
        assertTrue(said(a).contains("Enough tributes have gathered!"));
        // b leaves, so the lobby falls back to one player and the countdown stops.
        run(b, "hg leave");
        seconds(1);
        assertTrue(said(a).contains("Not enough tributes - countdown cancelled."));
        run(b, "hg join");
        run(c, "hg join");
        until(() -> game("A") != null && game("A").state() == Game.State.FREEZE, 200);
        // A holds 2, so the first two joiners, a and b, become its tributes while c stays in the
        // lobby.
        assertTrue(game("A").isTribute(a.getUniqueId()) && game("A").isTribute(b.getUniqueId()));
        assertTrue(plugin.lobby().has(c.getUniqueId()));
        // d brings the lobby back up to two, but A is in use and B is incomplete, so the lobby
        // reports that no arena is free.
        run(d, "hg join");
        seconds(5);
        assertTrue(said(c).contains("All arenas are busy or not set up"));
    }

    @Test
    void freezeReadiesTributesAndArenaThenTheGamesBegin() {
        set("game.freeze-countdown-seconds", 3);
        set("weather.force", "WINTER");
        setup("A", 100, 2);
        chests("A");
        Player a = server.join("a"), b = server.join("b");
        run(a, "hg join");
        run(b, "hg join");
        // Food is set low so that the reset to 20 at freeze can be seen.
        a.setFoodLevel(2);
        run(admin, "hg start");
        until(() -> game("A") != null && game("A").state() == Game.State.FREEZE, 200);
        assertEquals(GameMode.SURVIVAL, a.getGameMode());
        assertEquals(20, a.getFoodLevel());
        assertEquals(3.5, a.getLocation().getZ());
        // WINTER is forced, which brings a storm.
        assertTrue(world.hasStorm());
        assertEquals(41, world.getWorldBorder().getSize());
        // The cornucopia chest is filled with at least 6 stacks, while a map chest gets 2 to 4
        // stacks, all drawn from the listed materials.
        assertTrue(count(inv(world.getBlockAt(104, 64, 8))) >= 6);
        Inventory map = inv(world.getBlockAt(115, 64, 15));
        assertTrue(count(map) >= 2 && count(map) <= 4);
        for (ItemStack it : map.getContents()) {
            if (it != null) assertTrue(Set.of(Material.WOODEN_SWORD, Material.STONE_SWORD, Material.BREAD, Material.APPLE,
                    Material.ARROW, Material.LEATHER_CHESTPLATE).contains(it.getType()), it.getType().name());
        }
        Location plate = a.getLocation();
        // During freeze a move of 2 blocks is undone, so X stays on the plate.
        server.move(a, plate.clone().add(2, 0, 0));
        assertEquals(plate.getX(), a.getLocation().getX());
        until(() -> game("A").state() == Game.State.RUNNING, 100);
        assertTrue(titled(a, "THE GAMES BEGIN"));
    }

    private static int count(Inventory inv) {
        int n = 0;
        for (ItemStack it : inv.getContents()) if (it != null) n++;
        return n;
    }

    @Test
    void graceBorderWarningsAndTheTimeLimit() {
        set("game.grace-seconds", 3);
        set("game.duration-seconds", 62);
        set("border.shrink-start-seconds", 5);
        setup("A", 100, 3);
        Player a = server.join("a"), b = server.join("b"), c = server.join("c");
        match("A", a, b, c);
        // The hit lands during the 3-second grace period, so b keeps all 20 health.
        server.attack(a, b, 5);
        assertEquals(20, b.getHealth());
        seconds(5);
        assertTrue(said(a).contains("Grace period over - PvP is now enabled!"));
        assertTrue(titled(a, "THE BORDER CLOSES"));
        // The first sample is taken at 5 seconds, when the border starts to shrink, and the second
        // 25 seconds later; the assertion requires more than 2 extra health lost per second by
        // then.
        double early = hurtOutside(c);
        seconds(25);
        double later = hurtOutside(c);
        assertTrue(early > 1 && later > early + 2, early + " then " + later);
        server.attack(a, b, 30);
        // Elapsed time reaches 5+1+25+1+31 = 63 seconds, past the 62-second duration, so the
        // countdown warnings and the time-up message have all been sent.
        seconds(31);
        for (int left : new int[]{60, 30, 10}) assertTrue(said(c).contains(left + " seconds remaining!"));
        assertTrue(said(c).contains("Time is up!"));
        assertTrue(said(c).contains("The victor(s): a"));
    }

    /** Health lost in one second outside the border. */
    private double hurtOutside(Player p) {
        Location back = p.getLocation();
        // X 140.5 is outside the border.
        p.teleport(loc(140.5, 64, 0.5));
        seconds(1);
        double lost = 20 - p.getHealth();
        p.teleport(back);
        // Position and health are put back so that each call starts from full health in the same
        // spot.
        p.setHealth(20);
        return lost;
    }

    @Test
    void winterColdSlowsAndKillsInTheOpenWhileShelterThaws() {
        set("weather.force", "WINTER");
        set("weather.winter.slowness-after-seconds", 2);
        set("weather.winter.freeze-after-seconds", 5);
        set("weather.winter.freeze-damage-interval-seconds", 1);
        set("weather.winter.freeze-damage", 50.0);
        setup("A", 100, 2);
        Player a = server.join("a"), b = server.join("b");
        match("A", a, b);
        Block roof = world.getBlockAt(a.getLocation().getBlockX(), 70, a.getLocation().getBlockZ());
        for (int s = 0; s < 5; s++) {
            // The roof over a is set to air when s is even and stone when s is odd, so a is never
            // in the open for two seconds running, while b is exposed the whole time.
            roof.setType(s % 2 == 0 ? Material.AIR : Material.STONE);
            seconds(1);
            // After 2 exposed seconds b is slowed; at 5 seconds the 50 freeze damage kills b, and
            // a never gets the cold warning.
            if (s == 1) assertNotNull(b.getPotionEffect(PotionEffectType.SLOWNESS));
        }
        assertTrue(said(b).contains("You are getting cold"));
        assertFalse(said(a).contains("You are getting cold"));
        assertTrue(said(a).contains("b froze to death"));
    }

    @Test
    void thunderstormLightningWearsArmorByAPercentageAndHurts() {
        set("weather.force", "THUNDERSTORM");
        set("weather.thunderstorm.strike-chance-per-second", 1.0);
        setup("A", 100, 2);
        Player a = server.join("a"), b = server.join("b");
        match("A", a, b);
        a.getInventory().setArmorContents(new ItemStack[]{null, null, new ItemStack(Material.IRON_CHESTPLATE), null});
        // Stone above b gives shelter, so only a, out in the open, is struck.
        world.getBlockAt(b.getLocation().getBlockX(), 70, b.getLocation().getBlockZ()).setType(Material.STONE);
        seconds(1);
        assertTrue(world.isThundering());
        // Half of the iron chestplate's 240 durability, 120, is worn off, and a loses 3 health,
        // from 20 down to 17.
        assertEquals(120, ((Damageable) a.getInventory().getArmorContents()[2].getItemMeta()).getDamage());
        assertEquals(17, a.getHealth());
        assertTrue(said(a).contains("You were struck by lightning!"));
        assertEquals(20, b.getHealth());
    }

    @ParameterizedTest
    @EnumSource(Game.EventType.class)
    void eachEventRunsThenEnds(Game.EventType ev) {
        set("events.enabled", true);
        set("events.first-after-seconds", 1);
        set("events.duration-seconds", 3);
        set("events.enabled-events", List.of(ev.name()));
        setup("A", 100, 2);
        chests("A");
        Player a = server.join("a"), b = server.join("b");
        match("A", a, b);
        Block chest = world.getBlockAt(115, 64, 15);
        // The chest is looted first, so that refilled contents from SUPPLY_SURGE can be seen.
        server.loot(a, chest);
        // Leaves over the chest keep an airdrop's platform from landing on it.
        for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) world.getBlockAt(115 + dx, 66, 15 + dz).setType(Material.OAK_LEAVES);
        // Water is placed where a stands, so that poisoned water hurts them.
        if (ev == Game.EventType.POISON_WATER) world.getBlockAt(a.getLocation()).setType(Material.WATER);
        seconds(2);
        assertTrue(said(a).contains("EVENT » "));
        switch (ev) {
            case POISON_WATER -> {
                assertEquals(19, a.getHealth());
                assertNotNull(a.getPotionEffect(PotionEffectType.POISON));
            }
            case LOW_GRAVITY -> assertNotNull(a.getPotionEffect(PotionEffectType.JUMP_BOOST));
            // Blood moon sets the world time to 18000, which is midnight.
            case BLOOD_MOON -> assertEquals(18000, world.getTime());
            case SUPPLY_SURGE -> {
                assertFalse(inv(chest).isEmpty());
                assertTrue(said(a).contains("Airdrop landed at"));
            }
            case ACID_RAIN -> {
                assertTrue(world.hasStorm());
                assertEquals(19.5, a.getHealth());
            }
            case MUTT_HORDE -> {
                List<Mob> horde = world.getEntities().stream().filter(e -> e instanceof Mob).map(e -> (Mob) e).toList();
                assertEquals(6, horde.size());
                LivingEntity prey = horde.get(0).getTarget();
                assertTrue(said(a).contains("The Mutt Horde is hunting " + ((Player) prey).getName()));
                // Each mutt may target only the player it is hunting: switching to the other
                // tribute is cancelled, while targeting the prey is allowed.
                assertTrue(server.fire(new EntityTargetLivingEntityEvent(horde.get(0), prey == a ? b : a)).isCancelled());
                assertFalse(server.fire(new EntityTargetLivingEntityEvent(horde.get(0), prey)).isCancelled());
                server.kill(horde.get(0));
                assertTrue(world.getEntities().stream().anyMatch(e -> e instanceof org.bukkit.entity.Item));
            }
            case EXTREME_HUNGER -> {
                assertNotNull(a.getPotionEffect(PotionEffectType.HUNGER));
                assertEquals(18f, a.getSaturation());
            }
        }
        seconds(3);
        // Every event except SUPPLY_SURGE announces its end, and no mob outlives any event.
        assertEquals(ev != Game.EventType.SUPPLY_SURGE, said(a).contains("The event has ended."));
        assertTrue(world.getEntities().stream().noneMatch(e -> e instanceof Mob));
    }

    @Test
    void refillsStockMapChestsThenTheCornucopiaWithABonusTier() {
        set("refills.map-chests-at-seconds", List.of(2));
        set("refills.cornucopia-at-seconds", List.of(3));
        setup("A", 100, 4);
        chests("A");
        Player a = server.join("a"), b = server.join("b"), c = server.join("c"), d = server.join("d");
        match("A", a, b, c, d);
        Block corn = world.getBlockAt(104, 64, 8), map = world.getBlockAt(115, 64, 15);
        server.loot(a, corn);
        server.loot(a, map);
        // a kills b and c, so 2 of the 4 tributes remain for the cornucopia title.
        server.attack(a, b, 30);
        server.attack(a, c, 30);
        seconds(2);
        assertFalse(inv(map).isEmpty());
        // At 2 seconds only the map chest has been refilled; the cornucopia stays empty until its
        // refill at 3 seconds.
        assertTrue(inv(corn).isEmpty());
        assertTrue(said(d).contains("The chests across the arena have been refilled!"));
        seconds(1);
        assertTrue(count(inv(corn)) >= 8);
        assertTrue(titled(d, "CORNUCOPIA REFILLED | High risk, high reward - only 2/4 tributes remain"));
    }

    @Test
    void airdropLandsProtectedAndItsBeaconFadesOnceLooted() {
        set("airdrop.enabled", true);
        set("airdrop.first-after-seconds", 1);
        setup("A", 100, 2);
        Player a = server.join("a"), b = server.join("b");
        match("A", a, b);
        seconds(1);
        // The airdrop's coordinates are read from the chat announcement.
        Matcher m = Pattern.compile("X: (-?\\d+) Z: (-?\\d+)").matcher(said(a));
        assertTrue(m.find());
        int x = Integer.parseInt(m.group(1)), z = Integer.parseInt(m.group(2));
        Block beacon = world.getBlockAt(x, 65, z), glass = world.getBlockAt(x, 66, z), chest = world.getBlockAt(x + 1, 65, z);
        // The layout around the announced point is checked: iron at Y 64, the beacon at 65, red
        // glass above it at 66, and the chest one block east at 65.
        assertEquals(Material.IRON_BLOCK, world.getBlockAt(x - 1, 64, z + 1).getType());
        assertEquals(Material.BEACON, beacon.getType());
        assertEquals(Material.RED_STAINED_GLASS, glass.getType());
        assertFalse(inv(chest).isEmpty());
        // The beacon cannot be broken while the drop is waiting to be looted.
        assertFalse(server.breakBlock(a, beacon));
        server.loot(a, chest);
        server.tick(1);
        // One tick after the looting, the beacon and glass are gone while the chest remains.
        assertEquals(Material.AIR, beacon.getType());
        assertEquals(Material.AIR, glass.getType());
        assertEquals(Material.CHEST, chest.getType());
        assertTrue(said(a).contains("An airdrop has been looted - its beacon fades."));
    }

    @Test
    void theKillLeaderGlowsAndWhoeverKillsThemIsRewarded() {
        set("bounty.enabled", true);
        set("bounty.interval-seconds", 10);
        setup("A", 100, 3);
        Player a = server.join("a"), b = server.join("b"), c = server.join("c");
        match("A", a, b, c);
        server.attack(a, b, 30);
        // The bounty check runs every 10 seconds; by then a leads with 1 kill and glows.
        seconds(10);
        assertNotNull(a.getPotionEffect(PotionEffectType.GLOWING));
        assertTrue(said(c).contains("BOUNTY ★ a leads with 1 kills"));
        // c kills the glowing leader and receives speed and regeneration as the reward.
        server.attack(c, a, 30);
        assertNotNull(c.getPotionEffect(PotionEffectType.SPEED));
        assertNotNull(c.getPotionEffect(PotionEffectType.REGENERATION));
        assertTrue(said(c).contains("Bounty claimed!"));
    }

    @Test
    void eliminationCreditsDropsRaisesAMuttAndReplaysTheDeath() {
        setup("A", 100, 4);
        Player a = server.join("a"), b = server.join("b"), c = server.join("c"), d = server.join("d");
        Game g = match("A", a, b, c, d);
        a.getInventory().setItemInMainHand(new ItemStack(Material.IRON_SWORD));
        b.getInventory().setItem(5, new ItemStack(Material.BREAD, 3));
        b.getInventory().setArmorContents(new ItemStack[]{null, null, new ItemStack(Material.IRON_CHESTPLATE), null});
        AbstractArrow arrow = new AbstractArrow();
        arrow.setShooter(a);
        // The arrow's shooter gets the kill, and the weapon is named from a's main hand; 3 of the
        // 4 tributes remain.
        server.attack(arrow, b, 30);
        assertTrue(said(c).contains("b was slain by a using iron sword (3 remain)"));
        assertTrue(dropped(Material.BREAD));
        // Bread drops to the ground, but the chestplate does not; it goes onto the mutt, which
        // also wears a player head.
        assertFalse(dropped(Material.IRON_CHESTPLATE));
        assertEquals(Material.IRON_CHESTPLATE, zombie().getEquipment().getChestplate().getType());
        assertEquals(Material.PLAYER_HEAD, zombie().getEquipment().getHelmet().getType());
        assertEquals(GameMode.SPECTATOR, b.getGameMode());
        server.tick(2);
        // Two ticks after dying, b watches the killer wearing a carved pumpkin; 7 seconds later
        // the replay ends, the helmet is removed and b is at Y 66.
        assertSame(a, b.getSpectatorTarget());
        assertEquals(Material.CARVED_PUMPKIN, b.getInventory().getHelmet().getType());
        seconds(7);
        assertNull(b.getSpectatorTarget());
        assertNull(b.getInventory().getHelmet());
        assertEquals(66, b.getLocation().getY());
        // A death with no attacker is reported as "died".
        server.kill(c);
        assertTrue(said(a).contains("c died (2 remain)"));
        server.tick(1);
        assertEquals(GameMode.SPECTATOR, c.getGameMode());
        assertEquals(66, c.getLocation().getY());
        // Quitting counts as an elimination; with 1 tributes left, the game moves to ENDING after
        // a tick.
        server.quit(d);
        assertTrue(said(a).contains("d left the arena (1 remain)"));
        server.tick(1);
        assertEquals(Game.State.ENDING, g.state());
    }

    @Test
    void muttsHuntOnlyTheirKillerDropTheArmorAndExpire() {
        setup("A", 100, 4);
        Player a = server.join("a"), b = server.join("b"), c = server.join("c"), d = server.join("d");
        match("A", a, b, c, d);
        b.getInventory().setArmorContents(new ItemStack[]{null, null, new ItemStack(Material.IRON_CHESTPLATE), null});
        server.attack(a, b, 30);
        Zombie mutt = zombie();
        // The mutt raised from b, who was killed by a, may target only a, not c.
        assertTrue(server.fire(new EntityTargetLivingEntityEvent(mutt, c)).isCancelled());
        assertFalse(server.fire(new EntityTargetLivingEntityEvent(mutt, a)).isCancelled());
        server.tick(10);
        assertSame(a, mutt.getTarget());
        server.kill(mutt);
        assertTrue(dropped(Material.IRON_CHESTPLATE));
        set("mutts.lifetime-seconds", 1);
        server.attack(a, c, 30);
        Zombie second = zombie();
        assertTrue(second.isValid());
        seconds(1);
        assertFalse(second.isValid());
    }

    @Test
    void theLastStandingWinsThenEverythingIsPutBack() {
        set("weather.force", "WINTER");
        set("game.end-delay-seconds", 3);
        setup("A", 100, 2);
        // Difficulty and time are set before the match so the checks after the reset can compare
        // against PEACEFUL and 500.
        world.setDifficulty(Difficulty.PEACEFUL);
        world.setTime(500);
        Player a = server.join("a"), b = server.join("b");
        a.setGameMode(GameMode.CREATIVE);
        Game g = match("A", a, b);
        Block placed = world.getBlockAt(101, 64, 10), broken = world.getBlockAt(99, 63, 10);
        server.place(a, placed, Material.OAK_PLANKS);
        server.breakBlock(a, broken);
        Block crown = world.getBlockAt(103, 64, 10);
        BlockState grown = crown.getState();
        grown.setType(Material.OAK_LEAVES);
        // The grown leaves are reported through StructureGrowEvent before being placed, so the
        // reset removes them too.
        server.fire(new StructureGrowEvent(crown.getLocation(), List.of(grown)));
        crown.setType(Material.OAK_LEAVES);
        // While the game runs the difficulty is raised to EASY.
        assertEquals(Difficulty.EASY, world.getDifficulty());
        server.attack(a, b, 30);
        server.tick(1);
        assertEquals(Game.State.ENDING, g.state());
        assertTrue(titled(a, "VICTORY! | a wins"));
        assertTrue(titled(b, "GAME OVER | a wins"));
        // Both the win and the death have been written to stats.yml.
        YamlConfiguration saved = YamlConfiguration.loadConfiguration(new File(plugin.getDataFolder(), "stats.yml"));
        assertEquals(1, saved.getInt("players." + a.getUniqueId() + ".wins"));
        assertEquals(1, saved.getInt("players." + b.getUniqueId() + ".deaths"));
        until(() -> world.getEntities().stream().anyMatch(e -> e instanceof Firework), 20);
        until(() -> g.state() == Game.State.WAITING, 100);
        assertEquals(GameMode.CREATIVE, a.getGameMode());
        assertEquals(0.5, a.getLocation().getX());
        // 59999968 is the default world border size, so the border has been reset fully.
        assertEquals(59999968, world.getWorldBorder().getSize());
        assertFalse(world.hasStorm());
        assertEquals(500, world.getTime());
        assertEquals(Difficulty.PEACEFUL, world.getDifficulty());
        // Every change is undone: the placed planks, the broken stone and the grown leaves.
        assertEquals(Material.AIR, placed.getType());
        assertEquals(Material.STONE, broken.getType());
        assertEquals(Material.AIR, crown.getType());
        assertTrue(world.getEntities().stream().noneMatch(e -> e instanceof Zombie));
    }

    @Test
    void worldProtectionGuardsChestsFiltersBlastsAndLogsChanges() {
        setup("A", 100, 2);
        chests("A");
        Player a = server.join("a"), b = server.join("b");
        match("A", a, b);
        Block chest = world.getBlockAt(115, 64, 15), stone = world.getBlockAt(110, 63, 10);
        assertFalse(server.breakBlock(a, chest));
        // Registered chests cannot be broken, not even by the admin.
        assertFalse(server.breakBlock(admin, chest));
        List<Block> blast = new ArrayList<>(List.of(chest, stone));
        server.fire(new EntityExplodeEvent(a, stone.getLocation(), blast));
        // The explosion's block list has the chest removed and keeps the stone.
        assertEquals(List.of(stone), blast);
        assertTrue(server.fire(new BlockBurnEvent(chest)).isCancelled());
        set("game.allow-block-break", false);
        set("game.allow-block-place", false);
        assertFalse(server.breakBlock(a, stone));
        assertFalse(server.place(a, world.getBlockAt(110, 64, 10), Material.STONE));
        // With breaking and placing turned off, the tribute is refused but the admin may still
        // break blocks.
        assertTrue(server.breakBlock(admin, stone));
        Zombie z = new Zombie();
        z.teleport(loc(105, 64, 5));
        // A natural spawn inside the arena is cancelled.
        assertTrue(server.fire(new CreatureSpawnEvent(z, CreatureSpawnEvent.SpawnReason.NATURAL)).isCancelled());
        run(admin, "hg stop A");
        until(() -> game("A").state() == Game.State.WAITING, 400);
        // The stone the admin broke is back after the reset.
        assertEquals(Material.STONE, stone.getType());
    }

    @Test
    void guardsKeepTheLobbyAndTheFreezeSafeAndModesLocked() {
        set("game.freeze-countdown-seconds", 3);
        setup("A", 100, 2);
        Player a = server.join("a"), b = server.join("b"), s = server.join("s");
        run(a, "hg join");
        run(b, "hg join");
        // In the lobby, damage, hunger and item drops are all blocked.
        server.attack(null, a, 5);
        assertEquals(20, a.getHealth());
        assertTrue(server.fire(new FoodLevelChangeEvent(a, 10)).isCancelled());
        assertTrue(server.fire(new PlayerDropItemEvent(a, null)).isCancelled());
        run(admin, "hg start");
        until(() -> game("A") != null && game("A").state() == Game.State.FREEZE, 200);
        Block ground = world.getBlockAt(100, 63, 0), beacon = world.getBlockAt(105, 64, 5);
        beacon.setType(Material.BEACON);
        assertTrue(server.fire(new FoodLevelChangeEvent(a, 10)).isCancelled());
        assertTrue(server.fire(new PlayerDropItemEvent(a, null)).isCancelled());
        // During freeze, clicking blocks is cancelled and using the held item is denied.
        assertTrue(server.fire(new PlayerInteractEvent(a, Action.RIGHT_CLICK_BLOCK, ground)).isCancelled());
        assertEquals(Event.Result.DENY, server.fire(new PlayerInteractEvent(a, Action.RIGHT_CLICK_AIR, null)).useItemInHand());
        run(s, "hg spectate A");
        until(() -> game("A").state() == Game.State.RUNNING, 100);
        // Once the game runs, hunger applies to tributes again, but the spectator still cannot
        // drop items or interact.
        assertFalse(server.fire(new FoodLevelChangeEvent(a, 10)).isCancelled());
        assertTrue(server.fire(new PlayerDropItemEvent(s, null)).isCancelled());
        assertTrue(server.fire(new PlayerInteractEvent(s, Action.RIGHT_CLICK_BLOCK, ground)).isCancelled());
        // Clicking the beacon is still cancelled for a tribute, while clicking ordinary ground is
        // allowed and the held item can be used.
        assertTrue(server.fire(new PlayerInteractEvent(a, Action.RIGHT_CLICK_BLOCK, beacon)).isCancelled());
        assertFalse(server.fire(new PlayerInteractEvent(a, Action.RIGHT_CLICK_BLOCK, ground)).isCancelled());
        assertEquals(Event.Result.DEFAULT, server.fire(new PlayerInteractEvent(a, Action.RIGHT_CLICK_AIR, null)).useItemInHand());
        a.setGameMode(GameMode.CREATIVE);
        s.setGameMode(GameMode.SURVIVAL);
        // Game modes are locked both ways: a tribute stays in survival and a spectator stays in
        // spectator.
        assertEquals(GameMode.SURVIVAL, a.getGameMode());
        assertEquals(GameMode.SPECTATOR, s.getGameMode());
    }

    @Test
    void disableRestoresEveryoneAndArenasLobbyAndStatsSurviveARestart() throws Exception {
        assertTrue(new File(plugin.getDataFolder(), "config.yml").exists());
        setup("A", 100, 2);
        Player a = server.join("a"), b = server.join("b"), c = server.join("c");
        a.setGameMode(GameMode.CREATIVE);
        c.getInventory().setItem(0, new ItemStack(Material.BREAD));
        match("A", a, b);
        run(c, "hg join");
        plugin.stats().record(c.getUniqueId(), "c", 4, 10, false, true);
        // Disabling the plugin gives back a's creative mode, and c, who was waiting in the lobby,
        // gets back the bread and survival mode.
        server.disable();
        assertEquals(GameMode.CREATIVE, a.getGameMode());
        assertEquals(Material.BREAD, c.getInventory().getItem(0).getType());
        assertEquals(GameMode.SURVIVAL, c.getGameMode());
        // After re-enabling, the arena, the lobby and c's stats have all been read back.
        enable();
        assertTrue(plugin.arenas().get("A").ready());
        assertNotNull(plugin.arenas().mainLobby);
        assertEquals(4, plugin.stats().get(c.getUniqueId()).kills);
    }

    @Test
    void nameTagsAreHiddenForTheGameAndShownOnceRestored() {
        set("game.freeze-countdown-seconds", 3);
        setup("A", 100, 2);
        Player a = server.join("a"), b = server.join("b");
        freeze("A", a, b);
        var tags = TabAPI.getInstance().getNameTagManager();
        // Name tags are hidden for both tributes from the freeze onward.
        assertTrue(tags.hasHiddenNameTag(new TabPlayer(a.getUniqueId())));
        assertTrue(tags.hasHiddenNameTag(new TabPlayer(b.getUniqueId())));
        run(a, "hg leave");
        seconds(1);
        // a's tag is shown again a second after leaving, and b's once the arena is back to
        // waiting.
        assertFalse(tags.hasHiddenNameTag(new TabPlayer(a.getUniqueId())));
        until(() -> game("A").state() == Game.State.WAITING, 400);
        assertFalse(tags.hasHiddenNameTag(new TabPlayer(b.getUniqueId())));
    }

    @Test
    void sidebarsShowTheLobbyThenTheGame() {
        set("game.lobby-countdown-seconds", 5);
        setup("A", 100, 2);
        Player a = server.join("a"), b = server.join("b");
        run(a, "hg join");
        seconds(1);
        // With one player the lobby sidebar shows the player count and that a second player is
        // needed.
        assertTrue(sidebar(a).contains("Players: 1\nNeed 2 players\nMap: random"));
        run(b, "hg join");
        seconds(2);
        assertTrue(sidebar(a).contains("Players: 2\nArena in 4s"), sidebar(a));
        until(() -> game("A") != null && game("A").state() == Game.State.RUNNING, 400);
        // The game sidebar lists the tributes, time left, border, weather and the timers for the
        // next airdrop and event.
        assertTrue(sidebar(b).contains("Tributes: 2\nTime left: 5:00\nBorder: 41\nWeather: ☀ SUNNY DAY\n"
                + "Airdrop: 30s\nNext event: 45s"), sidebar(b));
        run(admin, "hg stop A");
        until(() -> game("A").state() == Game.State.WAITING, 400);
        match("A", a, b);
        // A new match after the stop must not carry over the game-over or reset lines in the
        // sidebar.
        assertFalse(sidebar(b).matches("(?s).*(Game over!|Resetting map).*"), sidebar(b));
    }
}
