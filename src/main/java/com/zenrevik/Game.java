/*
 * Runs one match on one arena as a state machine driven by a repeating task that ticks once per
 * second, moving from WAITING through FREEZE, RUNNING and ENDING to RESETTING and back to WAITING.
 * adopt() and then begin() bring tributes in and start the freeze, which saves and changes the
 * world border, weather, time and difficulty, assigns teams and spawns, and fills the chests.
 * During RUNNING, tick() applies border, weather and event effects, airdrops, bounties and
 * refills. Outside listeners feed damage, deaths, respawns, moves, mob targeting and block changes
 * into the public handle*, record and *MayTarget methods. eliminate() is where every tribute's
 * death is settled, and it schedules checkWin() for the next tick. finish() hands players back
 * their snapshots, restores the world settings and then replays blockLog in batches before
 * returning to WAITING.
 */
package com.zenrevik;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.title.Title;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Difficulty;
import org.bukkit.FireworkEffect;
import org.bukkit.GameMode;
import org.bukkit.HeightMap;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.WorldBorder;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.Chest;
import org.bukkit.block.Container;
import org.bukkit.block.data.BlockData;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.AbstractArrow;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.ExperienceOrb;
import org.bukkit.entity.FallingBlock;
import org.bukkit.entity.Firework;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.entity.Zombie;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.FireworkMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.scoreboard.Criteria;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;

/**
 * One running match on one arena.
 */
public final class Game {

    /**
     * tick() only acts in FREEZE, RUNNING and ENDING, and isActiveMap() and tracking() treat those
     * three as a live match. RESETTING lasts while the logged blocks are being written back.
     */
    public enum State { WAITING, LOBBY_COUNTDOWN, FREEZE, RUNNING, ENDING, RESETTING }

    /**
     * Chosen once per match by pickWeather(). WINTER builds up cold and THUNDERSTORM brings random
     * lightning, while SUNNY has no per-second effect. applyWeather() also sets the base time of
     * day from it.
     */
    public enum Weather { WINTER, SUNNY, THUNDERSTORM }

    /**
     * Timed arena events. handleEvents() draws one at random from the configured list. Every type
     * except SUPPLY_SURGE stays active until eventEndsAt and applies its per-second effects in
     * eventEffects().
     */
    public enum EventType {
        POISON_WATER, LOW_GRAVITY, BLOOD_MOON, SUPPLY_SURGE, ACID_RAIN, MUTT_HORDE, EXTREME_HUNGER
    }

    /** Why a tribute was eliminated — decides the death message and whether a Mutt rises. */
    public enum Cause { PLAYER, BORDER, COLD, LIGHTNING, MUTT, POISON, ACID, ENVIRONMENT, LEFT }

    /**
     * Team colors, indexed by team number modulo the array length, so with twelve entries team 12
     * reuses team 0's color. endGame() takes the firework color from the same table.
     */
    private static final NamedTextColor[] PALETTE = {
            NamedTextColor.RED, NamedTextColor.BLUE, NamedTextColor.GREEN, NamedTextColor.YELLOW,
            NamedTextColor.AQUA, NamedTextColor.LIGHT_PURPLE, NamedTextColor.GOLD, NamedTextColor.DARK_GREEN,
            NamedTextColor.DARK_AQUA, NamedTextColor.DARK_PURPLE, NamedTextColor.WHITE, NamedTextColor.GRAY
    };

    private final HungerGamesPlugin plugin;
    public final Arena arena;
    /**
     * Cached from arena.world() when the game is built. All border, weather, entity and block work
     * in this class targets this world.
     */
    private final World world;

    /**
     * Position key that ignores the world, used by blockLog and protectedBlocks. Record equality
     * means two keys built from the same coordinates match.
     */
    private record BlockKey(int x, int y, int z) {
        static BlockKey of(Block b) {
            return new BlockKey(b.getX(), b.getY(), b.getZ());
        }

        /**
         * Uses the block coordinates of the location, so (10.7, 64.2, -3.5) becomes the key (10,
         * 64, -4).
         */
        static BlockKey of(Location l) {
            return new BlockKey(l.getBlockX(), l.getBlockY(), l.getBlockZ());
        }
    }

    /**
     * Kept for as long as a mutt lives: whose death raised it, which tribute and team it hunts,
     * and copies of the victim's armor for its drops. killerTeam is -1 when no tribute got credit
     * for the kill.
     */
    private record MuttInfo(UUID victim, String victimName, UUID killer, int killerTeam, ItemStack[] armor) {}

    /**
     * One shared source of randomness for weather, the team shuffle, event choice, airdrop spots,
     * horde mobs, loot rolls and firework offsets.
     */
    private final Random rng = new Random();

    /**
     * A scoreboard private to this match. spectate(), beginFreeze(), handleRespawn() and
     * deathCam-related code switch players onto it, and it holds both the sidebar and the per-team
     * entries.
     */
    private final Scoreboard board;
    private final Objective sidebar;
    /**
     * The exact entry strings drawn on the last sidebar update. They are kept so updateSidebar()
     * and finishReset() can reset those scores before anything new is drawn.
     */
    private final List<String> sidebarEntries = new ArrayList<>();
    /**
     * Started in the constructor with a 20-tick delay and a 20-tick period, so one tick() is about
     * one game second. Only shutdown() cancels it.
     */
    private final BukkitTask loop;

    private State state = State.WAITING;

    // players
    private final Map<UUID, Tribute> tributes = new LinkedHashMap<>();
    /**
     * Spectators who joined through spectate(), each stored with the snapshot taken before their
     * inventory was cleared. The snapshot is handed back in leave(), finish() or shutdown().
     */
    private final Map<UUID, PlayerSnapshot> spectators = new HashMap<>();

    /** Tributes currently sitting through the death-cam replay. */
    private final Set<UUID> deathCam = new HashSet<>();

    /** original block data for everything that changes during the game (reset on the way out) */
    private final Map<BlockKey, BlockData> blockLog = new HashMap<>();
    /** blocks that must never be broken/placed (chests, airdrop beacons) */
    private final Set<BlockKey> protectedBlocks = new HashSet<>();

    // airdrops: beacon pillar + one chest each
    private final List<Airdrop> airdrops = new ArrayList<>();

    // Muttation
    private final Map<UUID, MuttInfo> mutts = new HashMap<>();

    // Mutt Horde event
    private final Set<UUID> hordeMobs = new HashSet<>();
    /**
     * The tribute the Mutt Horde is chasing, or null when no horde is active. maintainHorde()
     * replaces it when that tribute is no longer alive or online.
     */
    private UUID hordeTarget;

    // match state
    private int countdown;      // freeze seconds left
    /**
     * Only RUNNING ticks increment it. nextAirdropAt, nextEventAt, eventEndsAt and bountyNextAt
     * are absolute values compared against it, so they too count seconds since the games began.
     */
    private int elapsed;        // seconds since the games started
    /**
     * Seconds left in ENDING. tickEnding() counts it down and calls finish() when it reaches zero.
     */
    private int endTimer;
    /**
     * Fixed in beginFreeze() and counts every adopted tribute, offline ones included. The
     * cornucopia loot tier compares the living count against it. checkWin() does nothing while it
     * is below 2, so a one-tribute match ends only by time or forceStop().
     */
    private int startedWith;
    /**
     * Chosen each freeze from game.mode. It decides how team numbers are assigned and whether
     * team-based PvP, mutt-target and win rules apply.
     */
    private boolean teamMode;
    private Weather weather = Weather.SUNNY;

    // events
    private EventType activeEvent;
    /**
     * Absolute elapsed second at which the active event ends. buffMutt() also uses it to size its
     * potion durations.
     */
    private int eventEndsAt;
    /**
     * Elapsed second at which the next event may start. It moves only when an event actually
     * starts.
     */
    private int nextEventAt;
    /**
     * Elapsed second for the next airdrop. It advances even when no spot for the drop was found.
     */
    private int nextAirdropAt;
    /**
     * Elapsed second of the next bounty reveal. It advances even when no leader qualifies.
     */
    private int bountyNextAt;

    // saved world state
    private double origBorderSize;
    /**
     * Captured in prepareWorld() before the match changes anything. restoreWorld() writes these
     * values back.
     */
    private Location origBorderCenter;
    private boolean origStorm, origThunder;
    /**
     * origTime is the world clock before the match. baseTime is the time applyWeather() chose, and
     * endEvent() returns to it after a Blood Moon.
     */
    private long origTime, baseTime;
    private Difficulty origDifficulty;

    /**
     * The scoreboard, sidebar objective and tick loop are created right away. The loop runs even
     * while WAITING, where tick() does nothing and the sidebar is not drawn.
     */
    public Game(HungerGamesPlugin plugin, Arena arena) {
        this.plugin = plugin;
        this.arena = arena;
        this.world = arena.world();
        this.board = Bukkit.getScoreboardManager().getNewScoreboard();
        this.sidebar = board.registerNewObjective("hg", Criteria.DUMMY, Msg.mm("<yellow><bold>HUNGER GAMES"));
        this.sidebar.setDisplaySlot(DisplaySlot.SIDEBAR);
        this.loop = Bukkit.getScheduler().runTaskTimer(plugin, this::tick, 20L, 20L);
    }

    /**
     * The configuration is looked up on every use instead of being cached, so each read gets
     * whatever configuration the plugin currently holds.
     */
    private FileConfiguration cfg() {
        return plugin.getConfig();
    }

    // basic state

    public State state() {
        return state;
    }

    public World world() {
        return world;
    }

    public int tributeCount() {
        return tributes.size();
    }

    public int maxPlayers() {
        return arena.spawns.size();
    }

    /**
     * True only when nobody, tribute or spectator, is attached and no match is in progress.
     */
    public boolean isIdle() {
        return state == State.WAITING && tributes.isEmpty() && spectators.isEmpty();
    }

    /** Is the arena in use (a match running or the map resetting)? */
    public boolean isBusy() {
        // RESETTING counts as busy because blocks are still being written back over several ticks.
        return isActiveMap() || state == State.RESETTING;
    }

    public boolean isActiveMap() {
        return state == State.FREEZE || state == State.RUNNING || state == State.ENDING;
    }

    public boolean isTribute(UUID id) {
        return tributes.containsKey(id);
    }

    public boolean isSpectator(UUID id) {
        return spectators.containsKey(id);
    }

    public boolean isAlive(UUID id) {
        Tribute t = tributes.get(id);
        return t != null && t.alive;
    }

    public int aliveCount() {
        int n = 0;
        for (Tribute t : tributes.values()) if (t.alive) n++;
        return n;
    }

    /**
     * Always false outside team mode, even though assignTeams() gives every solo tribute its own
     * number anyway.
     */
    public boolean sameTeam(UUID a, UUID b) {
        Tribute x = tributes.get(a);
        Tribute y = tributes.get(b);
        return teamMode && x != null && y != null && x.team == y.team;
    }

    // small helpers

    /** Everyone online in the match: tributes that have not left (living and dead) and spectators. */
    private List<Player> online() {
        // Players for whom Bukkit.getPlayer returns null (offline) are skipped. Eliminated
        // tributes who are still present are included, so broadcasts reach them as well.
        List<Player> list = new ArrayList<>();
        for (Tribute t : tributes.values()) {
            if (t.left) continue;
            Player p = Bukkit.getPlayer(t.id);
            if (p != null) list.add(p);
        }
        for (UUID id : spectators.keySet()) {
            Player p = Bukkit.getPlayer(id);
            if (p != null) list.add(p);
        }
        return list;
    }

    private void broadcast(String mm) {
        for (Player p : online()) Msg.send(p, mm);
    }

    private void soundAll(String key, float vol, float pitch) {
        for (Player p : online()) Msg.sound(p, key, vol, pitch);
    }

    /**
     * Fades in for 200 ms, stays for 1.8 s and fades out over 400 ms.
     */
    private void showTitle(Player p, String main, String sub) {
        p.showTitle(Title.title(Msg.mm(main), Msg.mm(sub),
                Title.Times.times(Duration.ofMillis(200), Duration.ofMillis(1800), Duration.ofMillis(400))));
    }

    private void titleAll(String main, String sub) {
        for (Player p : online()) showTitle(p, main, sub);
    }

    private static boolean valid(ItemStack it) {
        return it != null && it.getType() != Material.AIR;
    }

    private static ItemStack copy(ItemStack it) {
        return it == null ? null : it.clone();
    }

    /**
     * Falls back to the vanilla value of 20 when the attribute instance is missing.
     */
    private static double maxHealth(Player p) {
        AttributeInstance a = p.getAttribute(Attribute.MAX_HEALTH);
        return a == null ? 20.0 : a.getValue();
    }

    /** Full health and food, no fire, no freeze, no XP, no glowing, no effects. */
    private void heal(Player p) {
        p.setHealth(maxHealth(p));
        p.setFoodLevel(20);
        p.setSaturation(20f);
        p.setFireTicks(0);
        p.setFreezeTicks(0);
        p.setLevel(0);
        p.setExp(0f);
        p.setFallDistance(0f);
        p.setGlowing(false);
        // Iterates over a copy so that removing effects does not change the collection being
        // walked.
        for (PotionEffect e : new ArrayList<>(p.getActivePotionEffects())) p.removePotionEffect(e.getType());
    }

    /**
     * Negative input clamps to 0:00, and 125 seconds prints as 2:05.
     */
    private static String fmtTime(int sec) {
        sec = Math.max(0, sec);
        return String.format("%d:%02d", sec / 60, sec % 60);
    }

    // game lifecycle

    /** Adds a player as a tribute together with their saved snapshot. */
    public void adopt(Player p, PlayerSnapshot snap) {
        // Spawn and team stay unset here because assignTeams() fills both during beginFreeze().
        // begin() therefore has to follow the adopt() calls before anyone is teleported.
        Tribute t = new Tribute(p.getUniqueId(), p.getName());
        t.snapshot = snap;
        tributes.put(t.id, t);
        // The id is registered with the plugin as belonging to this game. The delayed re-hide in
        // beginFreeze() checks that link through gameOf().
        plugin.register(t.id, this);
    }

    /** Starts the freeze countdown. */
    public void begin() {
        beginFreeze();
    }

    /** A player watches the match from above. @return failure message or null. */
    public String spectate(Player p) {
        // Refuses anyone already present in either role. It also refuses arenas without a center,
        // since the fallback viewpoint is 15 blocks above the center.
        if (tributes.containsKey(p.getUniqueId()) || spectators.containsKey(p.getUniqueId()))
            return "<red>You are already in this game.";
        if (arena.center == null) return "<red>This arena has no center set.";

        // The snapshot is captured before the inventory is cleared so the player's state can be
        // handed back later.
        spectators.put(p.getUniqueId(), PlayerSnapshot.capture(p));
        plugin.register(p.getUniqueId(), this);
        p.getInventory().clear();
        plugin.lockMode(p, GameMode.SPECTATOR);
        p.setScoreboard(board);
        // Uses the arena's own spectate point when set, otherwise a spot 15 blocks above the
        // center.
        p.teleport(arena.spectate != null ? arena.spectate : arena.center.clone().add(0, 15, 0));
        return null;
    }

    /** A tribute or spectator leaves the game. */
    public void leave(Player p) {
        // Works for tributes and spectators alike, and unregisters the id in both cases.
        UUID id = p.getUniqueId();
        Tribute t = tributes.get(id);
        if (t != null) {
            // A living tribute who leaves during FREEZE or RUNNING is first eliminated with
            // Cause.LEFT. Anyone who hit them in the last 15 seconds is credited with the kill.
            if (t.alive && (state == State.RUNNING || state == State.FREEZE)) {
                eliminate(p, recentKiller(t), Cause.LEFT, null);
            }
            deathCam.remove(id);
            // take the player out of their match team
            Team tm = board.getEntryTeam(p.getName());
            if (tm != null) tm.removeEntry(p.getName());
            // mark the tribute as gone
            t.left = true;
            p.getInventory().clear();
            if (t.snapshot != null) t.snapshot.restore(p, plugin);
            // Cleared so the same snapshot is never applied a second time, for example by
            // shutdown().
            t.snapshot = null;
        } else if (spectators.containsKey(id)) {
            PlayerSnapshot s = spectators.remove(id);
            if (s != null) s.restore(p, plugin);
        }
        plugin.unregister(id);
    }

    /** Forcibly ends the current match. */
    public void forceStop() {
        // From RUNNING it goes through endGame() with no winners, so stats, titles and the end
        // delay still happen. From FREEZE it jumps straight to finish(). In any other state it
        // does nothing.
        if (state == State.RUNNING) endGame(new ArrayList<>());
        else if (state == State.FREEZE) finish();
    }

    // main loop

    private void tick() {
        // Any exception from a state handler is logged with the arena name. The sidebar update for
        // that second is then skipped.
        try {
            switch (state) {
                case FREEZE -> tickFreeze();
                case RUNNING -> tickRunning();
                case ENDING -> tickEnding();
                default -> {
                }
            }
            // Runs after the state handler, so the sidebar shows the state that handler left
            // behind. For example, it shows the RUNNING layout right after startGame().
            if (state != State.WAITING) updateSidebar();
        } catch (Exception ex) {
            plugin.getLogger().log(Level.SEVERE, "Error ticking arena " + arena.name, ex);
        }
    }

    /**
     * The countdown is shown first and decremented afterwards. With 10 configured, players see 10
     * down to 1, and startGame() runs on the eleventh tick, when countdown is 0.
     */
    private void tickFreeze() {
        if (countdown <= 0) {
            startGame();
            return;
        }
        for (Player p : online()) {
            if (countdown <= 5) {
                p.showTitle(Title.title(Msg.mm("<yellow><bold>" + countdown), Msg.mm("<gray>Do not leave your plate!"),
                        Title.Times.times(Duration.ZERO, Duration.ofMillis(1100), Duration.ZERO)));
            } else {
                p.sendActionBar(Msg.mm("<yellow>The games begin in <white>" + countdown + "s"));
            }
            // The last three seconds ping at a higher pitch.
            Msg.sound(p, "block.note_block.pling", 1f, countdown <= 3 ? 1.6f : 1f);
        }
        countdown--;
    }

    /**
     * With endTimer set to 10, finish() runs on the tenth ENDING tick.
     */
    private void tickEnding() {
        endTimer--;
        if (endTimer <= 0) finish();
    }

    // freeze phase (nobody may move yet)

    private void beginFreeze() {
        // State is set first so the next tick() already runs tickFreeze(). The last arena name is
        // handed to the plugin.
        state = State.FREEZE;
        plugin.setLastArena(arena.name);
        // countdown defaults to 10 seconds.
        countdown = cfg().getInt("game.freeze-countdown-seconds", 10);
        elapsed = 0;
        // Any value other than TEAMS, in any letter case, means solo.
        teamMode = "TEAMS".equalsIgnoreCase(cfg().getString("game.mode", "SOLO"));

        // prepareWorld() must run before the teleports so the border and weather are already in
        // place. assignTeams() must run before the loop because it sets each tribute's spawn.
        prepareWorld();
        assignTeams();
        // Counted after team assignment, so offline tributes skipped below are included too.
        startedWith = tributes.size();

        for (Tribute t : tributes.values()) {
            Player p = Bukkit.getPlayer(t.id);
            // An offline tribute stays in the match but is not healed, cleared or teleported.
            if (p == null) continue;
            heal(p);
            p.getInventory().clear();
            plugin.lockMode(p, GameMode.SURVIVAL);
            p.teleport(t.spawn);
            p.setScoreboard(board);
            // The extra TabHook hiding applies only when hideTagsViaTab() is on.
            if (hideTagsViaTab()) {
                TabHook.hide(p);
                // hide again a second later in case the first one was undone
                UUID tid = t.id;
                // Re-hidden after 20 ticks, but only if the player is still in this game by then.
                Bukkit.getScheduler().runTaskLater(plugin, () -> {
                    Player again = Bukkit.getPlayer(tid);
                    if (again != null && plugin.gameOf(tid) == this) TabHook.hide(again);
                }, 20L);
            }
            Msg.send(p, "<gray>Weather this game: " + weatherName()
                    + (teamMode ? " <gray>| Team <white>" + (t.team + 1) : ""));
        }

        // Both refills run silently here. Announced refills come later from the refills.* lists of
        // seconds in tickRunning().
        refillMapChests(false);
        refillCornucopia(false);

        for (Player p : online()) {
            p.showTitle(Title.title(Msg.mm("<gold><bold>" + Msg.esc(arena.name)), Msg.mm("<gray>The arena has been chosen"),
                    Title.Times.times(Duration.ofMillis(300), Duration.ofMillis(2500), Duration.ofMillis(500))));
            Msg.sound(p, "entity.elder_guardian.curse", 0.6f, 1f);
        }
        // reveal the weather after the arena title
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            // Needed because the delayed task can fire after the match has left FREEZE, such as a
            // forceStop() within the 70 ticks. The 3.5-second delay lets the arena title (0.3 +
            // 2.5 + 0.5 s) finish first.
            if (state != State.FREEZE) return;
            titleAll(weatherName(), weatherHint());
            soundAll("block.beacon.activate", 1f, 1f);
        }, 70L);
    }

    private void prepareWorld() {
        WorldBorder wb = world.getWorldBorder();
        origBorderSize = wb.getSize();
        origBorderCenter = wb.getCenter();
        origStorm = world.hasStorm();
        origThunder = world.isThundering();
        origTime = world.getTime();
        origDifficulty = world.getDifficulty();

        // Difficulty is raised from Peaceful only when mutts are enabled. restoreWorld() puts the
        // original back.
        if (origDifficulty == Difficulty.PEACEFUL && cfg().getBoolean("mutts.enabled", true)) {
            world.setDifficulty(Difficulty.EASY); // mutts need hostiles
        }

        // The border is centered on the arena center and sized by initialBorder() before the
        // shrink that starts later.
        wb.setCenter(borderCenter());
        wb.setSize(initialBorder());
        wb.setDamageAmount(0.0); // no vanilla border damage; we implement it ourselves
        wb.setDamageBuffer(0.0);
        wb.setWarningDistance(5);

        weather = pickWeather();
        applyWeather();

        // protectedBlocks is rebuilt from the arena's chest list each match. setLogged() adds the
        // airdrop blocks later.
        protectedBlocks.clear();
        for (Location l : arena.chests) protectedBlocks.add(BlockKey.of(l));

        // clean the area: no items or orbs lying around from a previous run
        for (Entity e : world.getEntities()) {
            // Only items and experience orbs within radius() of the arena are removed. Mobs and
            // other entities are left alone.
            if ((e instanceof Item || e instanceof ExperienceOrb) && arena.contains(e.getLocation(), radius())) {
                e.remove();
            }
        }
    }

    /** Horizontal distance which counts as "in the arena" (half the initial border plus slack). */
    private double radius() {
        // For a 140-block border this gives 70 + 32 = 102. The same value bounds item cleanup,
        // airdrop spots, block logging and the final entity sweep.
        return initialBorder() / 2.0 + 32.0;
    }

    private Location borderCenter() {
        return arena.center;
    }

    /**
     * Initial border size: the arena's own size if set, otherwise the largest square around the center
     * that fits inside the arena bounds (if that is at least 10 blocks), otherwise the configured default.
     */
    private double initialBorder() {
        // a border size set on the arena wins
        if (arena.borderSize > 0) return arena.borderSize;
        // otherwise the largest square around the center which fits inside the arena bounds
        if (arena.hasBounds() && arena.center != null) {
            double minX = Math.min(arena.pos1.getBlockX(), arena.pos2.getBlockX());
            // The +1 turns the larger bound into the far edge of the last block, so positions 0
            // and 9 span 0 to 10.
            double maxX = Math.max(arena.pos1.getBlockX(), arena.pos2.getBlockX()) + 1;
            double minZ = Math.min(arena.pos1.getBlockZ(), arena.pos2.getBlockZ());
            double maxZ = Math.max(arena.pos1.getBlockZ(), arena.pos2.getBlockZ()) + 1;
            double cx = arena.center.getX(), cz = arena.center.getZ();
            // Distance from the center to the nearest of the four edges. Example: edges x 0..100
            // and z 0..100 with center (40.5, 50.5) gives min(40.5, 59.5, 50.5, 49.5) = 40.5, so
            // the border becomes floor(81) = 81.
            double half = Math.min(Math.min(cx - minX, maxX - cx), Math.min(cz - minZ, maxZ - cz));
            // If the center is under 5 blocks from any edge, this falls through to the configured
            // default.
            if (half >= 5.0) return Math.floor(half * 2.0);
        }
        // Used when the arena has neither a border size nor bounds with a center.
        return cfg().getDouble("border.initial-size", 140);
    }

    /** The final size never exceeds the initial one. */
    private double finalBorder() {
        // Example: a final size of 200 with an initial size of 140 yields 140. The border then
        // never shrinks, and borderDamage() treats progress as complete.
        double f = arena.borderFinal > 0 ? arena.borderFinal : cfg().getDouble("border.final-size", 20);
        return Math.min(f, initialBorder());
    }

    // weather

    private Weather pickWeather() {
        // A forced name that is not a Weather constant is ignored, and the weighted roll below is
        // used instead.
        String forcedW = cfg().getString("weather.force", "");
        if (forcedW != null && !forcedW.isBlank()) {
            try {
                return Weather.valueOf(forcedW.toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException ignored) {
            }
        }
        // Negative weights count as 0.
        int w = Math.max(0, cfg().getInt("weather.chances.winter", 1));
        int s = Math.max(0, cfg().getInt("weather.chances.sunny", 1));
        int t = Math.max(0, cfg().getInt("weather.chances.thunderstorm", 1));
        int total = w + s + t;
        // When every weight is zero, the result is SUNNY.
        if (total <= 0) return Weather.SUNNY;

        // Example with weights 2, 1 and 1: the total is 4, a roll of 0 or 1 gives WINTER, 2 gives
        // SUNNY and 3 gives THUNDERSTORM.
        int roll = rng.nextInt(total);
        if (roll < w) return Weather.WINTER;
        if (roll < w + s) return Weather.SUNNY;
        return Weather.THUNDERSTORM;
    }

    /**
     * Sets the storm flags to match the weather and stores the time of day in baseTime so events
     * can return to it.
     */
    private void applyWeather() {
        switch (weather) {
            case WINTER -> {
                world.setStorm(true);  // snow
                world.setThundering(false);
                // 36000 ticks is half an hour of storm, so the weather outlasts typical match
                // lengths.
                world.setWeatherDuration(36000);
                baseTime = 1000;
            }
            case THUNDERSTORM -> {
                world.setStorm(true);
                world.setThundering(true);
                world.setWeatherDuration(36000);
                world.setThunderDuration(36000);
                baseTime = 13000;
            }
            default -> {
                world.setStorm(false);
                world.setThundering(false);
                baseTime = 6000; // mid-day
            }
        }
        // Sets the clock to the chosen base time: morning for winter, night for thunder, midday
        // otherwise.
        world.setTime(baseTime);
    }

    private String weatherName() {
        return switch (weather) {
            case WINTER -> "<aqua><bold>\u2744 WINTER";
            case THUNDERSTORM -> "<yellow><bold>\u26a1 THUNDERSTORM";
            default -> "<gold><bold>\u2600 SUNNY DAY";
        };
    }

    private String weatherHint() {
        return switch (weather) {
            case WINTER -> "<gray>Stay under a roof or you will freeze!";
            case THUNDERSTORM -> "<gray>Lightning strikes those caught in the open!";
            default -> "<gray>A calm day... for now.";
        };
    }

    // teams

    private void assignTeams() {
        // A team size below 1 is raised to 1. The value only matters in team mode.
        int size = Math.max(1, cfg().getInt("game.team-size", 2));
        List<Tribute> list = new ArrayList<>(tributes.values());
        // The shuffle randomises both team membership and which spawn each tribute gets.
        Collections.shuffle(list, rng);

        // Every team on the match board is unregistered first, so no entries from an earlier match
        // remain.
        for (Team tm : new ArrayList<>(board.getTeams())) tm.unregister();

        Map<Integer, Team> teams = new HashMap<>();
        for (int i = 0; i < list.size(); i++) {
            Tribute t = list.get(i);
            // In team mode, consecutive shuffled tributes share a number. With size 2, indices 0
            // and 1 become team 0 and indices 2 and 3 become team 1. In solo mode each index is
            // its own team.
            t.team = teamMode ? i / size : i;
            // Spawns wrap around when there are more tributes than spawns, so with 4 spawns the
            // fifth tribute shares spawn 0.
            t.spawn = arena.spawns.get(i % arena.spawns.size());

            // Creates one scoreboard team per team number, on first use.
            Team tm = teams.computeIfAbsent(t.team, id -> newTeam(id));
            tm.addEntry(t.name);
        }
    }

    private Team newTeam(int id) {
        Team tm = board.registerNewTeam("hg" + id);
        // Teams beyond the palette length reuse colors, as the index is taken modulo the palette
        // length.
        tm.color(PALETTE[id % PALETTE.length]);
        applyTagRule(tm);
        // Mirrors the friendly-fire check in trackAttack(), which also blocks same-team hits when
        // this option is off.
        tm.setAllowFriendlyFire(cfg().getBoolean("game.friendly-fire", false));
        tm.setCanSeeFriendlyInvisibles(true);
        return tm;
    }

    /** Are the name tags hidden through TAB as well as through the scoreboard team? */
    private boolean hideTagsViaTab() {
        // True only when tags are HIDDEN and the TAB option is on. Both default to true.
        return cfg().getBoolean("game.hide-tags-via-tab", true)
                && "HIDDEN".equalsIgnoreCase(cfg().getString("game.player-tags", "HIDDEN"));
    }

    private void applyTagRule(Team tm) {
        // Unknown values fall back to NEVER, the same as HIDDEN.
        String mode = cfg().getString("game.player-tags", "HIDDEN").toUpperCase(Locale.ROOT);
        Team.OptionStatus st = switch (mode) {
            case "VISIBLE" -> Team.OptionStatus.ALWAYS;
            case "TEAMMATES" -> Team.OptionStatus.FOR_OWN_TEAM;
            default -> Team.OptionStatus.NEVER;
        };
        tm.setOption(Team.Option.NAME_TAG_VISIBILITY, st);
    }

    // match

    private void startGame() {
        // The schedule values are absolute elapsed seconds, so a first airdrop at 30 means 30
        // seconds after the games begin.
        state = State.RUNNING;
        elapsed = 0;
        // Defaults are a first airdrop at 30 s, a first event at 45 s and a bounty at 60 s.
        nextAirdropAt = cfg().getInt("airdrop.first-after-seconds", 30);
        nextEventAt = cfg().getInt("events.first-after-seconds", 45);
        bountyNextAt = cfg().getInt("bounty.interval-seconds", 60);
        activeEvent = null;
        // Forgets the airdrop records. Blocks placed by setLogged() remain in blockLog and are
        // only restored during reset.
        airdrops.clear();

        titleAll("<gold><bold>THE GAMES BEGIN", "<gray>May the odds be ever in your favor");
        soundAll("entity.ender_dragon.growl", 1f, 1f);
        // Only announced here. trackAttack() enforces the grace period against elapsed.
        int grace = cfg().getInt("game.grace-seconds", 15);
        if (grace > 0) broadcast("<yellow>PvP is disabled for <white>" + grace + "s<yellow>. Grab supplies from the Cornucopia!");

        // check for a winner on the next tick
        Bukkit.getScheduler().runTask(plugin, this::checkWin);
    }

    private void tickRunning() {
        // Reads the configuration once for this tick and uses it for all the checks below.
        FileConfiguration c = cfg();
        elapsed++;
        int duration = c.getInt("game.duration-seconds", 300);
        int grace = c.getInt("game.grace-seconds", 15);

        // survival time for the stats
        for (Tribute t : new ArrayList<>(tributes.values())) if (t.alive) t.survived++;

        // Announced once, on the exact second the grace period ends.
        if (grace > 0 && elapsed == grace) {
            broadcast("<red><bold>Grace period over - PvP is now enabled!");
            soundAll("entity.wither.spawn", 0.5f, 1.2f);
        }

        // the border closes in from the outside
        int shrinkStart = c.getInt("border.shrink-start-seconds", 60);
        // Gives a 10-second warning, but only when the shrink starts after second 10.
        if (elapsed == shrinkStart - 10 && shrinkStart > 10) {
            broadcast("<yellow>The border will begin to close in <white>10 seconds<yellow>!");
        }
        // elapsed passes each value once, so the shrink is started exactly once per match.
        if (elapsed == shrinkStart) startShrink(duration);

        // per tribute: border damage, weather, events
        for (Tribute t : new ArrayList<>(tributes.values())) {
            if (!t.alive) continue;
            Player p = Bukkit.getPlayer(t.id);
            if (p == null) continue;

            borderDamage(p, t);
            if (!t.alive) continue; // borderDamage() may have eliminated this tribute
            weatherEffects(p, t);
            if (!t.alive) continue; // weatherEffects() may have eliminated this tribute
            eventEffects(p, t);
            if (!t.alive) continue; // eventEffects() may have eliminated this tribute

            // The alive count is recomputed for every tribute, so it already reflects eliminations
            // made earlier in this loop.
            p.sendActionBar(Msg.mm("<gray>Kills: <white>" + t.kills
                    + " <dark_gray>| <gray>Alive: <green>" + aliveCount()
                    + (bountyHolderIs(t) ? " <dark_gray>| <gold>\u2605 BOUNTY" : "")));
        }

        // refills
        for (int s : c.getIntegerList("refills.map-chests-at-seconds")) if (s == elapsed) refillMapChests(true);
        // A refill fires when elapsed equals a listed second. A second listed twice refills twice.
        for (int s : c.getIntegerList("refills.cornucopia-at-seconds")) if (s == elapsed) refillCornucopia(true);

        // airdrops
        if (c.getBoolean("airdrop.enabled", true) && elapsed >= nextAirdropAt && (duration - elapsed) > 5) {
            // No airdrop spawns when 5 seconds or fewer remain.
            spawnAirdrop();
            // The interval is at least 5 s. With a first drop at 30 and an interval of 30, drops
            // come at 30, 60, 90 and so on, even if one of them found no spot.
            nextAirdropAt = elapsed + Math.max(5, c.getInt("airdrop.interval-seconds", 30));
        }

        // bounty
        if (c.getBoolean("bounty.enabled", true) && elapsed >= bountyNextAt) {
            revealBounty();
            // The bounty interval has a floor of 10 s.
            bountyNextAt = elapsed + Math.max(10, c.getInt("bounty.interval-seconds", 60));
        }

        // events
        handleEvents(duration);
        // If the state changed during this tick, the time-limit check below is skipped.
        if (state != State.RUNNING) return;

        // left reaching 0 ends the match by timeout. With a 300-second duration that happens on
        // the 300th running tick.
        int left = duration - elapsed;
        if (left <= 0) {
            endTimeout();
            return;
        }
        // Warnings go out at exactly 60, 30 and 10 seconds left.
        if (left == 60 || left == 30 || left == 10) {
            broadcast("<yellow>" + left + " seconds remaining!");
        }
    }

    // border

    private void startShrink(int duration) {
        FileConfiguration c = cfg();
        double target = finalBorder();
        int endAt = duration - c.getInt("border.finish-before-end-seconds", 20);
        int secs = Math.max(10, endAt - elapsed);
        world.getWorldBorder().setSize(target, TimeUnit.SECONDS, secs);
        titleAll("<red><bold>THE BORDER CLOSES", "<gray>Stay inside the safe zone!");
        soundAll("entity.elder_guardian.curse", 0.7f, 1f);
    }

    private void borderDamage(Player p, Tribute t) {
        WorldBorder wb = world.getWorldBorder();
        // Players inside the border take no damage from this method. Vanilla border damage was
        // already set to zero in prepareWorld().
        if (wb.isInside(p.getLocation())) return;

        FileConfiguration c = cfg();
        double initial = initialBorder();
        double fin = finalBorder();
        // ramp 0..1 over the whole shrink-in
        double progress = initial <= fin ? 1.0 :
                1.0 - Math.max(0, Math.min(1, (wb.getSize() - fin) / (initial - fin)));
        double base = c.getDouble("border.damage-base", 1.0);
        double max = c.getDouble("border.damage-max", 6.0);
        // Damage grows as the border shrinks. With initial 140, final 20 and a current size of 80,
        // progress is 1 − 60/120 = 0.5, giving 1 + (6 − 1) × 0.5 = 3.5 HP per second with the
        // defaults.
        double dmg = base + (max - base) * progress;

        p.sendActionBar(Msg.mm("<red><bold>\u26a0 OUTSIDE THE BORDER <white>-" + String.format("%.1f", dmg) + " HP/s"));
        // Border deaths go through drain(), so they get Cause.BORDER and no kill credit.
        drain(p, dmg, Cause.BORDER);
    }

    private void drain(Player p, double amount, Cause cause) {
        // Health is set directly, so armor, effects and damage events play no part. A drain that
        // would reach 0 or less calls eliminate() instead, and no vanilla death takes place.
        double hp = p.getHealth();
        if (hp - amount <= 0) {
            eliminate(p, null, cause, null);
        } else {
            p.setHealth(hp - amount);
            p.playHurtAnimation(0f);
        }
    }

    // weather effects

    /** Is there a blocking block above the player's head? */
    private boolean sheltered(Player p) {
        // Compares the highest motion-blocking block in the eye's column with the eye's block Y.
        // Any such block above the head, including leaves, counts as shelter.
        Location eye = p.getEyeLocation();
        int top = world.getHighestBlockYAt(eye, HeightMap.MOTION_BLOCKING);
        return top > eye.getBlockY();
    }

    private void weatherEffects(Player p, Tribute t) {
        FileConfiguration c = cfg();
        if (weather == Weather.WINTER) {
            int slowAt = c.getInt("weather.winter.slowness-after-seconds", 30);
            int freezeAt = c.getInt("weather.winter.freeze-after-seconds", 60);
            if (!sheltered(p)) {
                // Cold rises by one point for each unsheltered second.
                t.cold++;
                p.getWorld().spawnParticle(Particle.SNOWFLAKE, p.getLocation().add(0, 1, 0), 6, 0.6, 0.8, 0.6, 0.01);
            } else {
                // shelter thaws you out
                t.cold = Math.max(0, t.cold - c.getInt("weather.winter.shelter-recovery-per-second", 3));
            }
            // These messages fire only on the exact second the counter reaches each threshold. A
            // counter that falls and climbs back repeats them.
            if (t.cold == slowAt) Msg.send(p, "<aqua>\u2744 You are getting cold... find shelter under a roof!");
            if (t.cold == freezeAt) Msg.send(p, "<aqua><bold>\u2744 You are freezing to death! Get indoors!");

            // A 3-second Slowness is refreshed every second while the counter stays at or above
            // the threshold.
            if (t.cold >= slowAt) p.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 60, 0, true, true, true));
            if (t.cold >= freezeAt) {
                p.setFreezeTicks(p.getMaxFreezeTicks());
                int interval = Math.max(1, c.getInt("weather.winter.freeze-damage-interval-seconds", 2));
                // With freeze at 60 and an interval of 2, damage lands at cold 60, 62, 64 and so
                // on.
                if ((t.cold - freezeAt) % interval == 0) drain(p, c.getDouble("weather.winter.freeze-damage", 1.0), Cause.COLD);
            }
        } else if (weather == Weather.THUNDERSTORM) {
            // The cooldown only counts down during thunderstorm ticks while the tribute is alive.
            if (t.strikeCooldown > 0) t.strikeCooldown--;
            // A chance of 0.015 per second averages about one strike every 67 unsheltered seconds
            // once the cooldown has passed.
            if (t.strikeCooldown <= 0 && !sheltered(p)
                    && rng.nextDouble() < c.getDouble("weather.thunderstorm.strike-chance-per-second", 0.015)) {
                t.strikeCooldown = c.getInt("weather.thunderstorm.strike-cooldown-seconds", 20);
                strike(p);
            }
        }
    }

    /**
     * The lightning is visual only. All harm comes from the armor wear and drain() below.
     */
    private void strike(Player p) {
        FileConfiguration c = cfg();
        world.strikeLightningEffect(p.getLocation());
        // Armor is worn down before health is drained, so the armor that eliminate() copies for a
        // mutt already shows the wear.
        damageArmor(p, c.getInt("weather.thunderstorm.armor-durability-loss-percent", 50));
        Msg.send(p, "<yellow>\u26a1 You were struck by lightning! Your armor is damaged.");
        drain(p, c.getDouble("weather.thunderstorm.damage", 3.0), Cause.LIGHTNING);
    }

    /** Wear down every armor piece by a percentage of its durability; it breaks when empty. */
    private void damageArmor(Player p, int percent) {
        // Works on the array and writes all pieces back at the end.
        ItemStack[] armor = p.getInventory().getArmorContents();
        for (int i = 0; i < armor.length; i++) {
            ItemStack it = armor[i];
            if (!valid(it)) continue;
            int max = it.getType().getMaxDurability();
            if (max <= 0) continue;
            ItemMeta meta = it.getItemMeta();
            if (!(meta instanceof Damageable d)) continue;
            // Example: a piece with a maximum durability of 240 at 50 % gains ceil(120) = 120
            // damage. A second strike reaches 240 and breaks it.
            int dmg = d.getDamage() + (int) Math.ceil(max * (percent / 100.0));
            if (dmg >= max) {
                // A null slot removes the piece once the array is written back.
                armor[i] = null;
                Msg.sound(p, "entity.item.break", 1f, 1f);
            } else {
                d.setDamage(dmg);
                it.setItemMeta(meta);
            }
        }
        // The whole armor array is written back even when nothing changed.
        p.getInventory().setArmorContents(armor);
    }

    // events

    private void handleEvents(int duration) {
        // With events off, nothing happens, including the ending of an event that is already
        // running.
        FileConfiguration c = cfg();
        if (!c.getBoolean("events.enabled", true)) return;

        if (activeEvent != null) {
            if (elapsed >= eventEndsAt) {
                endEvent();
            } else if (activeEvent == EventType.MUTT_HORDE) {
                maintainHorde();
            }
            return;
        }
        // Only one event runs at a time. No new event starts in the last 25 seconds, or before
        // nextEventAt.
        if (elapsed < nextEventAt || (duration - elapsed) < 25) return;

        List<EventType> pool = new ArrayList<>();
        for (String n : c.getStringList("events.enabled-events")) {
            try {
                pool.add(EventType.valueOf(n.toUpperCase(Locale.ROOT)));
            } catch (IllegalArgumentException ignored) {
            }
        }
        // An empty or fully invalid list skips the start without moving nextEventAt, so the check
        // repeats every second.
        if (pool.isEmpty()) return;

        // The interval is counted from the start of this event and is at least 10 s. If an event
        // lasts longer than the interval, the next one waits until it has ended.
        nextEventAt = elapsed + Math.max(10, c.getInt("events.interval-seconds", 60));
        startEvent(pool.get(rng.nextInt(pool.size())));
    }

    private int eventDuration(EventType ev) {
        // A per-event override under events.durations.<NAME> wins. Otherwise the shared duration
        // applies, defaulting to 40.
        return cfg().getInt("events.durations." + ev.name(), cfg().getInt("events.duration-seconds", 40));
    }

    /** {title, subtitle, description of what is happening, tip on how to respond to it} */
    private String[] eventInfo(EventType ev) {
        // Index order matters: startEvent() reads [0] as the title, [1] as the subtitle, [2] as
        // the description and [3] as the tip.
        return switch (ev) {
            case POISON_WATER -> new String[]{
                    "<dark_green><bold>\u2620 POISONED WATERS",
                    "Every body of water is deadly",
                    "All lakes, rivers and oceans are poisonous - standing in water hurts every second.",
                    "Stay on dry land and build a bridge instead of swimming."
            };
            case LOW_GRAVITY -> new String[]{
                    "<aqua><bold>\u2601 LOW GRAVITY",
                    "Jump higher, fall slower",
                    "Gravity is weakened - you jump much higher and take far less fall damage.",
                    "Use the height to escape fights or reach rooftops, but you are an easy target for bows."
            };
            case BLOOD_MOON -> new String[]{
                    "<dark_red><bold>\u263e BLOOD MOON",
                    "Night falls and the Mutts grow stronger",
                    "It is night and every Mutt now has Strength and Speed.",
                    "Avoid fighting near fallen tributes - their Mutts are deadlier than ever."
            };
            case SUPPLY_SURGE -> new String[]{
                    "<green><bold>\u2726 SUPPLY SURGE",
                    "All chests refilled + a bonus airdrop",
                    "Every chest in the arena has been refilled and an extra airdrop has landed.",
                    "Follow the beacon beam and loot fresh chests before the others do."
            };
            case ACID_RAIN -> new String[]{
                    "<dark_green><bold>\u2623 ACID RAIN",
                    "Armor corrodes in the open",
                    "Acid rain is falling! Your armor loses durability every second - with no armor you lose health instead.",
                    "Take cover under a roof or trees - the rain only hurts under the open sky."
            };
            case MUTT_HORDE -> new String[]{
                    "<red><bold>\u2620 MUTT HORDE",
                    "A horde hunts one tribute",
                    "A horde of mutts is unleashed on a random tribute. They vanish when the event ends.",
                    "If you are hunted, fight at a choke point. Mutts drop coal, iron, gold and rarely diamonds."
            };
            case EXTREME_HUNGER -> new String[]{
                    "<gold><bold>\u26a0 EXTREME HUNGER",
                    "Your hunger bar drains fast",
                    "Hunger drains much faster than normal.",
                    "Eat now and keep food on you - starving will hurt."
            };
        };
    }

    private void startEvent(EventType ev) {
        int dur = eventDuration(ev);
        String[] info = eventInfo(ev);
        boolean instant = ev == EventType.SUPPLY_SURGE; // one-shot, nothing to undo

        // The duration is appended to the subtitle only for lasting events.
        titleAll(info[0], "<gray>" + info[1] + (instant ? "" : " <dark_gray>(" + dur + "s)"));
        broadcast("<gold><bold>EVENT <dark_gray>\u00bb " + info[0]);
        broadcast("<gray>" + info[2]);
        broadcast("<yellow>Tip: <white>" + info[3]);

        // SUPPLY_SURGE never sets activeEvent. The event schedule continues as usual, and the
        // sidebar keeps showing the time to the next event.
        if (instant) {
            refillMapChests(false);
            spawnAirdrop();
            soundAll("entity.player.levelup", 1f, 0.8f);
            return;
        }

        activeEvent = ev;
        // Ends are checked in handleEvents() against elapsed.
        eventEndsAt = elapsed + dur;

        switch (ev) {
            case BLOOD_MOON -> {
                // 18000 ticks is midnight on the world clock. endEvent() restores baseTime
                // afterwards.
                world.setTime(18000);
                for (UUID id : mutts.keySet()) {
                    Entity e = Bukkit.getEntity(id);
                    // Only mutts that exist right now are buffed here. spawnMutt() buffs any new
                    // mutt while the Blood Moon lasts.
                    if (e instanceof Zombie z) buffMutt(z);
                }
            }
            case ACID_RAIN -> world.setStorm(true);
            case MUTT_HORDE -> startHorde(dur);
            default -> {
            }
        }
        soundAll("entity.wither.ambient", 1f, 0.7f);
    }

    private void endEvent() {
        if (activeEvent == EventType.BLOOD_MOON) world.setTime(baseTime);
        // The storm is kept on after acid rain unless the match weather is SUNNY, so winter snow
        // and thunder continue.
        if (activeEvent == EventType.ACID_RAIN) world.setStorm(weather != Weather.SUNNY);
        if (activeEvent == EventType.MUTT_HORDE) clearHorde();
        broadcast("<gray>The event has ended.");
        activeEvent = null;
    }

    private Player randomAlivePlayer() {
        List<Player> alive = new ArrayList<>();
        for (Tribute t : tributes.values()) {
            // Tributes who are dead, have left or are offline are never picked.
            Player p = t.alive && !t.left ? Bukkit.getPlayer(t.id) : null;
            if (p != null) alive.add(p);
        }
        // Returns null when no living tribute is online.
        return alive.isEmpty() ? null : alive.get(rng.nextInt(alive.size()));
    }

    /**
     * A spot at (x, z) with solid ground and two free blocks above, searched up and down to 12 blocks
     * from 'aroundY'. {@code null} if nothing is found.
     */
    private Location standableNear(int x, int z, int aroundY) {
        int top = world.getMaxHeight() - 2;
        int bottom = world.getMinHeight() + 1;
        // Search order is aroundY, then +1, −1, +2, −2 and so on up to ±12. The closest height
        // wins, and higher beats lower at equal distance.
        for (int d = 0; d <= 12; d++) {
            for (int sign = 1; sign >= -1; sign -= 2) {
                // Skips checking offset 0 a second time.
                if (d == 0 && sign == -1) continue;
                int y = aroundY + d * sign;
                if (y > top || y < bottom) continue;
                Block ground = world.getBlockAt(x, y - 1, z);
                Block feet = world.getBlockAt(x, y, z);
                Block head = world.getBlockAt(x, y + 1, z);
                if (ground.getType().isSolid() && !ground.isLiquid()
                        && feet.isPassable() && !feet.isLiquid()
                        && head.isPassable() && !head.isLiquid()) {
                    // Returns the center of the block at foot height.
                    return new Location(world, x + 0.5, y, z + 0.5);
                }
            }
        }
        return null;
    }

    /** A standing spot near a location, preferring the spot itself; falls back to the location as given. */
    private Location safeSpawn(Location around) {
        // Tries the column itself, then the four neighbours at 1 and at 2 blocks, then two
        // diagonals. If none works, it returns a copy of the input unchanged.
        int[][] offsets = {{0, 0}, {1, 0}, {-1, 0}, {0, 1}, {0, -1}, {2, 0}, {-2, 0}, {0, 2}, {0, -2}, {1, 1}, {-1, -1}};
        for (int[] o : offsets) {
            Location l = standableNear(around.getBlockX() + o[0], around.getBlockZ() + o[1], around.getBlockY());
            if (l != null) return l;
        }
        return around.clone();
    }

    /** A spot on a ring around the target for Mutt-Horde mobs, inside the border. */
    private Location hordeSpawnSpot(Location around, double dist) {
        // Makes up to 16 random tries on a ring. Each candidate must be standable and inside the
        // current world border, and otherwise the search falls back to safeSpawn at the target.
        WorldBorder wb = world.getWorldBorder();
        for (int i = 0; i < 16; i++) {
            double ang = rng.nextDouble() * Math.PI * 2.0;
            // Spawn distance lies between dist and dist + 4 blocks.
            double d = dist + rng.nextDouble() * 4.0;
            int x = (int) Math.floor(around.getX() + Math.cos(ang) * d);
            int z = (int) Math.floor(around.getZ() + Math.sin(ang) * d);
            Location l = standableNear(x, z, around.getBlockY());
            if (l != null && wb.isInside(l)) return l;
        }
        return safeSpawn(around);
    }

    // Mutt Horde — a pack of vanilla hostiles turns on one tribute for the event's duration

    private void startHorde(int dur) {
        FileConfiguration c = cfg();
        // Called after activeEvent is already MUTT_HORDE.
        Player target = randomAlivePlayer();
        // With no living online tribute no horde spawns. maintainHorde() then finds no target and
        // clears the event's horde state.
        if (target == null) return;
        hordeTarget = target.getUniqueId();

        List<EntityType> types = new ArrayList<>();
        for (String n : c.getStringList("events.mutt-horde.mobs")) {
            try { types.add(EntityType.valueOf(n.toUpperCase(Locale.ROOT))); } catch (IllegalArgumentException ignored) {}
        }
        // fallback so a config without valid mob names still gets a horde
        if (types.isEmpty()) types = List.of(EntityType.ZOMBIE, EntityType.SKELETON, EntityType.SPIDER);

        // At least one mob is spawned; the default is 6.
        int count = Math.max(1, c.getInt("events.mutt-horde.count", 6));
        double dist = c.getDouble("events.mutt-horde.spawn-distance", 14.0);

        // The flag is raised only for the duration of the spawns and lowered in finally, even when
        // a spawn throws.
        plugin.muttSpawning = true;
        try {
            for (int i = 0; i < count; i++) {
                EntityType et = types.get(rng.nextInt(types.size()));
                Entity e = world.spawnEntity(hordeSpawnSpot(target.getLocation(), dist), et);
                if (e instanceof Mob m) {
                    // Baby zombies are turned into adults.
                    if (m instanceof Zombie z) z.setBaby(false);
                    // Kept loaded far from players so the horde does not despawn before
                    // clearHorde() removes it.
                    m.setRemoveWhenFarAway(false);
                    m.setCanPickupItems(false);
                    m.customName(Msg.mm("<dark_red>\u2620 <red>Mutt"));
                    m.setCustomNameVisible(true);
                    // fire resistance so sunlight does not burn the horde
                    m.addPotionEffect(new PotionEffect(PotionEffectType.FIRE_RESISTANCE, (dur + 10) * 20, 0, true, false, false));
                    m.setTarget(target);
                    hordeMobs.add(m.getUniqueId());
                } else {
                    // Entity types that are not Mob cannot be given a target, so they are removed
                    // at once.
                    e.remove();
                }
            }
        } finally {
            plugin.muttSpawning = false;
        }

        // An empty set means the world rejected every spawn. The event is still announced and runs
        // its course.
        if (hordeMobs.isEmpty()) {
            // no horde mob could be spawned
            plugin.getLogger().warning("The Mutt Horde could not spawn in world '" + world.getName()
                    + "'. Check that monsters are allowed there and the difficulty is not Peaceful.");
        }

        String name = Msg.esc(target.getName());
        titleAll("<red><bold>\u2620 MUTT HORDE", "<white>" + name + " <gray>is being hunted!");
        broadcast("<red><bold>\u2620 The Mutt Horde is hunting <white>" + name + "<red><bold>!");
        Msg.send(target, "<red><bold>The horde is coming for YOU! <gray>Fight them off - or run!");
        Msg.sound(target, "entity.wither.spawn", 0.7f, 1.2f);
    }

    /** Keeps the horde after its prey (a random survivor replaces a prey that is gone) and drops dead mobs from the set. */
    private void maintainHorde() {
        // Runs every second of the horde event from handleEvents(). A target that is no longer
        // alive or is offline is replaced.
        Tribute tt = hordeTarget == null ? null : tributes.get(hordeTarget);
        Player target = tt != null && tt.alive ? Bukkit.getPlayer(hordeTarget) : null;
        if (target == null) {
            target = randomAlivePlayer();
            // With no survivors left, the horde is removed while the event itself keeps running
            // until eventEndsAt.
            if (target == null) { clearHorde(); return; }
            hordeTarget = target.getUniqueId();
            broadcast("<red>\u2620 The Mutt Horde has a new prey: <white>" + Msg.esc(target.getName()) + "<red>!");
            Msg.send(target, "<red><bold>The horde is now hunting YOU!");
        }
        for (UUID id : new ArrayList<>(hordeMobs)) {
            Entity e = Bukkit.getEntity(id);
            if (!(e instanceof Mob m) || !m.isValid()) { hordeMobs.remove(id); continue; }
            // The target is reset only when the mob is chasing someone other than the prey.
            if (m.getTarget() != target) m.setTarget(target);
        }
    }

    private void clearHorde() {
        // Ids with no entity found are skipped. The set and the target are cleared regardless.
        for (UUID id : new ArrayList<>(hordeMobs)) {
            Entity e = Bukkit.getEntity(id);
            if (e != null) e.remove();
        }
        hordeMobs.clear();
        hordeTarget = null;
    }

    public boolean isHordeMob(Entity e) {
        return hordeMobs.contains(e.getUniqueId());
    }

    /** Target lock for the Mutt-Horde mobs: only the chosen tribute may be attacked. */
    public boolean hordeMayTarget(Entity target) {
        // False for every non-player, and for every player while hordeTarget is null.
        return target instanceof Player p && p.getUniqueId().equals(hordeTarget);
    }

    public void handleHordeDeath(EntityDeathEvent e) {
        hordeMobs.remove(e.getEntity().getUniqueId());
        // Vanilla drops and XP are replaced by one roll of the horde loot table.
        e.getDrops().clear();
        e.setDroppedExp(0);
        e.getDrops().addAll(plugin.loot().hordeDrops.roll(rng));
    }

    private void buffMutt(Zombie z) {
        int ticks = Math.max(40, (eventEndsAt - elapsed) * 20);
        z.addPotionEffect(new PotionEffect(PotionEffectType.STRENGTH, ticks, 0));
        z.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, ticks, 1));
    }

    private void eventEffects(Player p, Tribute t) {
        if (activeEvent == null) return;
        FileConfiguration c = cfg();
        switch (activeEvent) {
            case POISON_WATER -> {
                // In water the tribute gets 5 seconds of Poison II plus a direct drain every
                // second.
                if (p.isInWater()) {
                    p.addPotionEffect(new PotionEffect(PotionEffectType.POISON, 100, 1));
                    Msg.sound(p, "entity.player.hurt_drown", 0.6f, 1f);
                    drain(p, c.getDouble("events.poison-water-damage", 1.0), Cause.POISON);
                }
            }
            case LOW_GRAVITY -> {
                // The 40-tick effects are reapplied every second, so they run out about two
                // seconds after the event ends.
                p.addPotionEffect(new PotionEffect(PotionEffectType.JUMP_BOOST, 40, 2, true, false, false));
                p.addPotionEffect(new PotionEffect(PotionEffectType.SLOW_FALLING, 40, 0, true, false, false));
            }
            case ACID_RAIN -> {
                // return only leaves this method, so the action bar in tickRunning() still updates
                // for sheltered tributes.
                if (c.getBoolean("events.acid-rain.only-outdoors", true) && sheltered(p)) return;
                Msg.sound(p, "block.lava.extinguish", 0.4f, 1.4f);
                // Armor takes the acid. Only when no damageable armor is worn does health drain
                // instead.
                if (!damageArmorPoints(p, c.getInt("events.acid-rain.armor-durability-per-second", 5))) {
                    drain(p, c.getDouble("events.acid-rain.heart-damage", 0.5), Cause.ACID);
                }
            }
            case EXTREME_HUNGER -> {
                // saturation is drained first, food second
                int rate = Math.max(1, c.getInt("events.extreme-hunger.food-per-second", 1));
                p.addPotionEffect(new PotionEffect(PotionEffectType.HUNGER, 40,
                        c.getInt("events.extreme-hunger.hunger-effect-level", 2), true, false, false));
                float sat = p.getSaturation();
                if (sat > 0) {
                    // Example with rate 1: saturation 5 drops by 2 a second to 3, 1 and then 0,
                    // and only after that does food fall one point a second.
                    p.setSaturation(Math.max(0, sat - 2f * rate));
                } else {
                    p.setFoodLevel(Math.max(0, p.getFoodLevel() - rate));
                }
            }
            default -> {
            }
        }
    }

    /** Wears down armor by a number of durability points; false if there is no armor (then hearts are lost instead). */
    private boolean damageArmorPoints(Player p, int points) {
        // Wears flat points rather than a percentage of durability.
        ItemStack[] armor = p.getInventory().getArmorContents();
        boolean any = false;
        for (int i = 0; i < armor.length; i++) {
            ItemStack it = armor[i];
            if (!valid(it)) continue;
            int max = it.getType().getMaxDurability();
            if (max <= 0) continue;
            ItemMeta meta = it.getItemMeta();
            if (!(meta instanceof Damageable d)) continue;
            // Set as soon as one damageable piece is worn, even if that piece then breaks.
            any = true;
            int dmg = d.getDamage() + Math.max(0, points);
            if (dmg >= max) {
                armor[i] = null;
                Msg.sound(p, "entity.item.break", 1f, 1f);
            } else {
                d.setDamage(dmg);
                it.setItemMeta(meta);
            }
        }
        // The array is written back only when some piece was processed.
        if (any) p.getInventory().setArmorContents(armor);
        return any;
    }

    // refills

    private boolean isCornucopia(Location l) {
        double r = cfg().getDouble("cornucopia.radius", 12);
        double dx = l.getX() - arena.center.getX();
        double dz = l.getZ() - arena.center.getZ();
        // Horizontal circle test on squared distances. A chest 9 blocks east and 8 north of a
        // radius-12 center gives 81 + 64 = 145 > 144, so it is not in the cornucopia.
        return dx * dx + dz * dz <= r * r;
    }

    private void fillAt(Location l, List<ItemStack> items) {
        BlockState st = world.getBlockAt(l).getState();
        Inventory inv = null;
        // Chests fill their own block inventory, so each half of a double chest is filled
        // separately. Other containers use their inventory, and other blocks are ignored.
        if (st instanceof Chest ch) inv = ch.getBlockInventory();
        else if (st instanceof Container co) inv = co.getInventory();
        if (inv != null) Loot.fill(inv, items, rng);
    }

    private void refillMapChests(boolean announce) {
        for (Location l : arena.chests) {
            // Cornucopia chests are skipped here and handled by refillCornucopia().
            if (isCornucopia(l)) continue;
            fillAt(l, plugin.loot().map.roll(rng));
        }
        if (announce) {
            broadcast("<green>\u2726 The chests across the arena have been refilled!");
            soundAll("block.chest.open", 1f, 1f);
        }
    }

    private void refillCornucopia(boolean announce) {
        int alive = aliveCount();
        for (Location l : arena.chests) {
            if (!isCornucopia(l)) continue;
            // Loot depends on how many tributes are still alive compared with startedWith.
            fillAt(l, plugin.loot().cornucopia(rng, alive, startedWith));
        }
        if (announce) {
            // A positive tier switches the subtitle to the high-risk text showing the
            // alive/started counts.
            int tier = plugin.loot().tierFor(alive, startedWith);
            titleAll("<gold><bold>\u2726 CORNUCOPIA REFILLED",
                    tier > 0 ? "<red>High risk, high reward <gray>- only " + alive + "/" + startedWith + " tributes remain"
                            : "<gray>Fresh supplies at the center");
            soundAll("block.end_portal_frame.fill", 1f, 0.8f);
        }
    }

    // airdrops

    private static final class Airdrop {
        Block beacon;    // the beam
        Block glass;     // colored glass block on top of the beam
        Block chest;
        /**
         * Set once the chest has been seen empty. Later checks skip this drop.
         */
        boolean looted;
    }

    /** A random spot under open sky inside the arena for the next airdrop; null if none was found. */
    private Block findAirdropSpot() {
        WorldBorder wb = world.getWorldBorder();
        // Samples up to 30 columns within 80 % of the current border's half-width. A border of 100
        // gives offsets within ±40.
        double half = wb.getSize() / 2.0 * 0.8;
        Location c = wb.getCenter();
        for (int i = 0; i < 30; i++) {
            int x = (int) Math.floor(c.getX() + (rng.nextDouble() * 2 - 1) * half);
            int z = (int) Math.floor(c.getZ() + (rng.nextDouble() * 2 - 1) * half);
            int y = world.getHighestBlockYAt(x, z, HeightMap.MOTION_BLOCKING);
            int yNoLeaves = world.getHighestBlockYAt(x, z, HeightMap.MOTION_BLOCKING_NO_LEAVES);
            // Differing heightmaps mean leaves are the top block, so treetops are rejected.
            if (y != yNoLeaves) continue;
            Block top = world.getBlockAt(x, y, z);
            if (top.isLiquid() || top.getType() == Material.AIR) continue;
            if (!arena.contains(top.getLocation(), radius())) continue;
            // Leaves room above the top block for the platform, beacon and glass.
            if (top.getY() + 5 >= world.getMaxHeight()) continue;
            return top;
        }
        return null;
    }

    private void setLogged(Block b, Material m) {
        // putIfAbsent keeps the earliest state, so a block changed twice is still reset to its
        // pre-match data.
        blockLog.putIfAbsent(BlockKey.of(b), b.getBlockData());
        protectedBlocks.add(BlockKey.of(b));
        // Placed without physics updates.
        b.setType(m, false);
    }

    private void spawnAirdrop() {
        Block spot = findAirdropSpot();
        if (spot == null) return;

        int x = spot.getX();
        // The platform sits one block above the found top block.
        int y = spot.getY() + 1;
        int z = spot.getZ();

        Airdrop a = new Airdrop();

        // iron block platform
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                setLogged(world.getBlockAt(x + dx, y, z + dz), Material.IRON_BLOCK);
            }
        }
        // beacon directly above the platform + colored glass block on top
        a.beacon = world.getBlockAt(x, y + 1, z);
        setLogged(a.beacon, Material.BEACON);

        Material glass = Material.matchMaterial(cfg().getString("airdrop.glass", "RED_STAINED_GLASS"));
        a.glass = world.getBlockAt(x, y + 2, z);
        // An unknown glass name falls back to red stained glass.
        setLogged(a.glass, glass == null ? Material.RED_STAINED_GLASS : glass);

        // the chest itself
        a.chest = world.getBlockAt(x + 1, y + 1, z);
        // The chest sits on the platform one block east of the beacon.
        setLogged(a.chest, Material.CHEST);
        fillAt(a.chest.getLocation(), plugin.loot().airdrop.roll(rng));

        airdrops.add(a);

        // Each player gets the coordinates plus a distance and compass direction from their own
        // position.
        String key = cfg().getString("airdrop.sound", "block.end_portal.spawn");
        for (Player p : online()) {
            Msg.sound(p, key, 1f, 1f);
            showTitle(p, "<gold><bold>\u2726 AIRDROP INCOMING", "<gray>Follow the beacon ray!");
            Msg.send(p, "<gold>Airdrop landed at <white>X: " + x + " Z: " + z
                    + " <gray>(" + direction(p.getLocation(), x, z) + ")");
        }
    }

    /**
     * Example: a target 30 blocks east and 10 south gives dist 31.6, no N/S because 10 is not
     * above 30 × 0.4 = 12, and E because 30 is above 4, so the text is "31m E". Negative dz is
     * north.
     */
    private static String direction(Location from, int x, int z) {
        double dx = x - from.getX();
        double dz = z - from.getZ();
        double dist = Math.sqrt(dx * dx + dz * dz);
        String ns = Math.abs(dz) > Math.abs(dx) * 0.4 ? (dz < 0 ? "N" : "S") : "";
        String ew = Math.abs(dx) > Math.abs(dz) * 0.4 ? (dx < 0 ? "W" : "E") : "";
        return (int) dist + "m " + ns + ew;
    }

    /** Clears the beacon of an airdrop once its chest has been emptied. */
    public void checkAirdrop(Inventory inv) {
        Location l = inv.getLocation();
        if (l == null || airdrops.isEmpty()) return;
        for (Airdrop a : airdrops) {
            if (a.looted) continue;
            if (a.chest.getX() != l.getBlockX() || a.chest.getY() != l.getBlockY() || a.chest.getZ() != l.getBlockZ()) continue;
            Bukkit.getScheduler().runTask(plugin, () -> {
                // The check is deferred one tick through the scheduler, so it sees the inventory
                // as it is then rather than during the current call.
                if (inv.isEmpty() && !a.looted) {
                    a.looted = true;
                    // Only the beacon leaves protectedBlocks. The glass, platform and chest stay
                    // protected, and all of them stay in blockLog for the reset.
                    protectedBlocks.remove(BlockKey.of(a.beacon));
                    a.beacon.setType(Material.AIR, false);
                    a.glass.setType(Material.AIR, false);
                    broadcast("<gray>An airdrop has been looted - its beacon fades.");
                }
            });
        }
    }

    // bounty

    private Tribute leader() {
        int min = cfg().getInt("bounty.min-kills", 1);
        Tribute best = null;
        for (Tribute t : tributes.values()) {
            // Only strictly more kills replace the current best, so on a tie the tribute adopted
            // first keeps the bounty. Nobody below bounty.min-kills qualifies.
            if (t.alive && t.kills >= min && (best == null || t.kills > best.kills)) best = t;
        }
        return best;
    }

    private boolean bountyHolderIs(Tribute t) {
        return cfg().getBoolean("bounty.enabled", true) && leader() == t;
    }

    private void revealBounty() {
        Tribute l = leader();
        if (l == null) return;
        Player p = Bukkit.getPlayer(l.id);
        // An offline leader gets no reveal, but bountyNextAt still advances.
        if (p == null) return;

        int secs = cfg().getInt("bounty.glow-seconds", 10);
        // Glowing is applied without particles or an icon, for the configured number of seconds.
        p.addPotionEffect(new PotionEffect(PotionEffectType.GLOWING, secs * 20, 0, false, false, false));
        broadcast("<gold><bold>\u2605 BOUNTY \u2605 <white>" + Msg.esc(l.name) + " <gray>leads with <red>" + l.kills
                + " kills <gray>and is revealed for <white>" + secs + "s<gray>! Kill them for Speed + Regeneration.");
        for (Player o : online()) Msg.sound(o, "block.note_block.bell", 1f, 0.8f);
        Msg.send(p, "<red>You carry the bounty! Everyone can see you.");
    }

    private void bountyReward(Player killer) {
        int sp = cfg().getInt("bounty.reward-speed-seconds", 20);
        int rg = cfg().getInt("bounty.reward-regeneration-seconds", 10);
        // The durations come from the configuration; both effects are level I.
        killer.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, sp * 20, 0));
        killer.addPotionEffect(new PotionEffect(PotionEffectType.REGENERATION, rg * 20, 0));
        Msg.send(killer, "<gold>\u2605 Bounty claimed! <gray>Speed I and Regeneration I granted.");
        Msg.sound(killer, "entity.player.levelup", 1f, 1.2f);
    }

    // combat

    private static boolean hasTotem(Player p) {
        // Only a totem held in either hand lets lethal damage pass to vanilla.
        return p.getInventory().getItemInMainHand().getType() == Material.TOTEM_OF_UNDYING
                || p.getInventory().getItemInOffHand().getType() == Material.TOTEM_OF_UNDYING;
    }

    /** Recent attacker, if still a living tribute. */
    private Player recentKiller(Tribute t) {
        if (t.lastAttacker == null) return null;
        // Kill credit needs a hit within the last 15 000 ms by an attacker who is still an alive,
        // online tribute.
        if (System.currentTimeMillis() - t.lastAttackAt > 15_000) return null;
        Tribute kt = tributes.get(t.lastAttacker);
        Player kp = Bukkit.getPlayer(t.lastAttacker);
        // Returns null when any of those conditions fails.
        return kt != null && kt.alive && kp != null ? kp : null;
    }

    private static String envText(EntityDamageEvent.DamageCause dc) {
        return switch (dc) {
            case FALL -> "hit the ground too hard";
            case DROWNING -> "drowned";
            case FIRE, FIRE_TICK, LAVA, HOT_FLOOR -> "burned to death";
            case BLOCK_EXPLOSION, ENTITY_EXPLOSION -> "blew up";
            case VOID -> "fell into the void";
            case STARVATION -> "starved";
            case SUFFOCATION -> "suffocated";
            case MAGIC, POISON -> "was killed by magic";
            default -> "died";
        };
    }

    public void handleDamage(EntityDamageEvent e, Player p) {
        Tribute t = tributes.get(p.getUniqueId());
        // Besides the listed cases, this also covers dead tributes during ENDING.
        if (t == null || !t.alive || state != State.RUNNING) {
            e.setCancelled(true); // eliminated players, spectators and pre-game players are untouchable
            return;
        }
        // remember who hits whom (for the death message / kill credit) and filter team / grace PvP
        if (e instanceof EntityDamageByEntityEvent be && !trackAttack(be, p, t)) {
            e.setCancelled(true);
            return;
        }
        // getFinalDamage already includes armor and effects. A tribute holding a totem takes the
        // hit so vanilla can use the totem.
        double after = p.getHealth() - e.getFinalDamage();
        if (after > 0 || hasTotem(p)) return;

        e.setCancelled(true);
        // Lethal damage is cancelled and settled by eliminate(), so tributes normally never die in
        // vanilla terms.
        Player killer = recentKiller(t);
        Cause cause;
        String detail = null;
        if (killer != null) {
            cause = Cause.PLAYER;
        } else if (t.lastMuttOf != null && System.currentTimeMillis() - t.lastAttackAt < 10_000) {
            // Counts as a mutt kill only when a mutt hit within the last 10 seconds.
            cause = Cause.MUTT;
            detail = t.lastMuttOf;
        } else {
            cause = Cause.ENVIRONMENT;
            detail = envText(e.getCause());
        }
        eliminate(p, killer, cause, detail);
    }

    /** @return whether the damage may go through (PvP rules) */
    private boolean trackAttack(EntityDamageByEntityEvent be, Player victim, Tribute vt) {
        Entity d = be.getDamager();
        Player atk = null;
        if (d instanceof Player pl) atk = pl;
        else if (d instanceof Projectile pr && pr.getShooter() instanceof Player sp) atk = sp;

        long now = System.currentTimeMillis();
        if (atk != null) {
            // Hitting yourself, for example with your own arrow, passes without touching the
            // attacker record.
            if (atk.getUniqueId().equals(victim.getUniqueId())) return true;
            Tribute at = tributes.get(atk.getUniqueId());
            // Damage from non-tributes or eliminated tributes is blocked entirely.
            if (at == null || !at.alive) return false;
            // PvP stays blocked while elapsed is below the grace period.
            if (elapsed < cfg().getInt("game.grace-seconds", 15)) return false;
            if (teamMode && at.team == vt.team && !cfg().getBoolean("game.friendly-fire", false)) return false;

            vt.lastAttacker = atk.getUniqueId();
            vt.lastAttackAt = now;
            // The attacker's main-hand item at the moment of the hit is copied; for an arrow that
            // is whatever the shooter holds then.
            vt.lastWeapon = copy(atk.getInventory().getItemInMainHand());
            // A player hit clears mutt credit, so a later death goes to the player.
            vt.lastMuttOf = null;
            return true;
        }

        // mob damage (Mutts)
        MuttInfo mi = mutts.get(d.getUniqueId());
        // Other mobs, and projectiles not shot by a player, pass without changing the attacker
        // record.
        if (mi != null) {
            vt.lastMuttOf = mi.victimName();
            vt.lastAttackAt = now;
            // Clears player credit, so recentKiller() returns null and handleDamage() falls
            // through to MUTT.
            vt.lastAttacker = null;
        }
        return true;
    }

    // death

    private static String weaponName(ItemStack it) {
        if (!valid(it)) return "their fists";
        // DIAMOND_SWORD becomes "diamond sword"; an empty hand gives "their fists".
        return it.getType().name().toLowerCase(Locale.ROOT).replace('_', ' ');
    }

    private String deathText(Player victim, Player killer, Cause cause, String detail, Tribute t) {
        String n = "<white>" + Msg.esc(victim.getName()) + "<red>";
        return switch (cause) {
            // Without a credited killer the name falls back to "someone".
            case PLAYER -> n + " was slain by <white>" + Msg.esc(killer == null ? "someone" : killer.getName())
                    + "<red> using <white>" + weaponName(t.lastWeapon);
            case BORDER -> n + " was caught outside the border";
            case COLD -> n + " froze to death";
            case LIGHTNING -> n + " was struck down by lightning";
            case MUTT -> n + " was mauled by <white>" + Msg.esc(detail == null ? "a" : detail) + "<red>'s Mutt";
            case POISON -> n + " succumbed to the poisoned waters";
            case ACID -> n + " was dissolved by the acid rain";
            case LEFT -> n + " left the arena";
            default -> n + " " + (detail == null ? "died" : detail);
        };
    }

    /** Two blocks above the given spot, or above the center if the spot is missing or near the void. */
    private Location safeSpectLoc(Location l) {
        // A spot within 2 blocks of the world's minimum height counts as the void, so the fallback
        // lies above the center.
        if (l == null || l.getY() < world.getMinHeight() + 2) return arena.center.clone().add(0, 15, 0);
        return l.clone().add(0, 2.0, 0);
    }

    /** Called once a tribute's death is certain: credit, loot drop, Mutt and death cam. */
    public void eliminate(Player victim, Player killer, Cause cause, String detail) {
        Tribute t = tributes.get(victim.getUniqueId());
        // Returns early for unknown or already eliminated tributes, which makes repeated calls
        // harmless.
        if (t == null || !t.alive) return;
        FileConfiguration c = cfg();

        // The bounty is checked while the victim still counts as alive, since leader() skips the
        // dead. Then alive is cleared before anything else, so nested calls return at the guard
        // and aliveCount() already excludes the victim.
        boolean bountyKill = leader() == t;
        t.alive = false;
        Location loc = victim.getLocation().clone();
        t.deathLoc = loc;
        // Only handleVanillaDeath() passes a player who is already dead. That player skips the
        // death cam because handleRespawn() takes over.
        boolean dead = victim.isDead();

        // split the inventory: armor kept apart (for a Mutt), everything else onto the ground
        boolean muttOn = c.getBoolean("mutts.enabled", true) && cause != Cause.LEFT && state == State.RUNNING;
        // A mutt needs mutts.enabled, a cause other than LEFT and a RUNNING match.
        PlayerInventory inv = victim.getInventory();
        ItemStack[] armor = new ItemStack[4]; // boots, leggings, chestplate, helmet
        ItemStack[] ac = inv.getArmorContents();
        // Armor is copied so that clearing the inventory below does not affect the mutt's gear.
        for (int i = 0; i < 4 && i < ac.length; i++) armor[i] = copy(ac[i]);

        List<ItemStack> drops = new ArrayList<>();
        // Storage slots and the off-hand drop. Armor is only added below when no mutt will wear
        // it.
        for (ItemStack it : inv.getStorageContents()) if (valid(it)) drops.add(it.clone());
        if (valid(inv.getItemInOffHand())) drops.add(inv.getItemInOffHand().clone());
        // With a mutt, the armor stays on the mutt instead, and handleMuttDeath() may drop it
        // later.
        if (!muttOn) for (ItemStack it : armor) if (valid(it)) drops.add(it.clone());

        // drop at the death spot, or above the center if the death was near the void
        Location dropAt = loc.getY() < world.getMinHeight() + 2 ? arena.center.clone().add(0, 3, 0) : loc;
        // Items drop either at the death spot or 3 blocks above the center when the death was near
        // the void.
        for (ItemStack it : drops) world.dropItemNaturally(dropAt, it);
        // The inventory is emptied after the drops, so nothing is duplicated into a vanilla drop.
        inv.clear();

        // kill bookkeeping
        Tribute kt = null;
        // A self-kill gives no credit.
        if (killer != null && !killer.getUniqueId().equals(victim.getUniqueId())) {
            kt = tributes.get(killer.getUniqueId());
            // A killer who is no longer an alive tribute gets no credit, and from here on is
            // treated as no killer at all.
            if (kt != null && kt.alive) {
                kt.kills++;
                killer.sendActionBar(Msg.mm("<red>\u2620 You eliminated <white>" + Msg.esc(victim.getName())
                        + " <gray>(" + kt.kills + " kills)"));
                Msg.sound(killer, "entity.experience_orb.pickup", 1f, 0.8f);
                if (bountyKill) bountyReward(killer);
            } else {
                kt = null;
            }
        }

        // Computed after alive was cleared, so the victim is not counted.
        int left = aliveCount();
        broadcast("<red>\u2620 " + deathText(victim, kt == null ? null : killer, cause, detail, t)
                + " <dark_gray>(<green>" + left + "<gray> remain<dark_gray>)");
        if (cause != Cause.LEFT) soundAll("entity.generic.explode", 0.7f, 0.6f);

        // A tribute who left gets no mutt and no death cam; only the win check follows.
        if (cause == Cause.LEFT) {
            Bukkit.getScheduler().runTask(plugin, this::checkWin);
            return;
        }

        // Passes -1 as the team when nobody was credited, so allowedTargets() ignores the team
        // rule.
        if (muttOn) spawnMutt(victim, kt == null ? null : killer, kt == null ? -1 : kt.team, armor, loc);

        if (!dead) deathCam(victim, kt == null ? null : killer, loc, t, cause, detail);

        // defer the win check to the next tick
        Bukkit.getScheduler().runTask(plugin, this::checkWin);
    }

    /** A vanilla death of a tribute: no vanilla message, drops or XP; the tribute is eliminated. */
    public void handleVanillaDeath(PlayerDeathEvent e) {
        Player p = e.getEntity();
        Tribute t = tributes.get(p.getUniqueId());
        // The message, XP and drops are cleared before the guard, so they are suppressed even when
        // the player is not an alive tribute or the match is not RUNNING.
        e.deathMessage(null); // the match broadcasts its own death messages
        e.setDroppedExp(0);
        e.getDrops().clear();
        // Dead tributes, non-tributes and deaths outside RUNNING are not eliminated here.
        if (t == null || !t.alive || state != State.RUNNING) return;

        Player killer = recentKiller(t);
        eliminate(p, killer, killer != null ? Cause.PLAYER : Cause.ENVIRONMENT, "died");
    }

    /** Eliminated tributes respawn as spectators near the spot of their death. */
    public void handleRespawn(PlayerRespawnEvent e) {
        Tribute t = tributes.get(e.getPlayer().getUniqueId());
        if (t == null || t.alive) return;
        // Only eliminated tributes are redirected to a point 2 blocks above where they died.
        e.setRespawnLocation(safeSpectLoc(t.deathLoc));
        // switch to spectator once the respawn has happened
        Player p = e.getPlayer();
        // Spectator mode and the scoreboard are set one tick later, once the respawn has gone
        // through.
        Bukkit.getScheduler().runTask(plugin, () -> {
            plugin.lockMode(p, GameMode.SPECTATOR);
            p.setScoreboard(board);
        });
    }

    // muttation

    private void spawnMutt(Player victim, Player killer, int killerTeam, ItemStack[] armor, Location loc) {
        FileConfiguration c = cfg();
        MuttInfo info = new MuttInfo(victim.getUniqueId(), victim.getName(),
                killer == null ? null : killer.getUniqueId(), killerTeam, armor);

        ItemStack head = new ItemStack(Material.PLAYER_HEAD);
        if (head.getItemMeta() instanceof SkullMeta sm) {
            // The head shows the victim's skin.
            sm.setOwningPlayer(victim);
            head.setItemMeta(sm);
        }

        // Spawns near the death spot, or near a point above the center when the death was near the
        // void.
        Location spawnAt = safeSpawn(loc.getY() < world.getMinHeight() + 2 ? arena.center.clone().add(0, 3, 0) : loc);
        double hp = c.getDouble("mutts.health", 40.0);

        plugin.muttSpawning = true;
        Zombie z;
        try {
            // The consumer configures the zombie before World.spawn adds it to the world.
            z = world.spawn(spawnAt, Zombie.class, zz -> {
                zz.setBaby(false);
                zz.setRemoveWhenFarAway(false);
                zz.setCanPickupItems(false);
                zz.setShouldBurnInDay(false);
                zz.customName(Msg.mm("<dark_red>\u2620 <red>" + Msg.esc(victim.getName()) + "'s Mutt"));
                zz.setCustomNameVisible(true);

                setBase(zz, Attribute.MAX_HEALTH, hp);
                setBase(zz, Attribute.ATTACK_DAMAGE, c.getDouble("mutts.damage", 6.0));
                setBase(zz, Attribute.MOVEMENT_SPEED, c.getDouble("mutts.speed", 0.28));
                setBase(zz, Attribute.FOLLOW_RANGE, 64.0);
                // Health is set after the max-health base, so a value above the default 20 is
                // accepted.
                zz.setHealth(hp);

                // wears the victim's head and armor, none of which drops
                EntityEquipment eq = zz.getEquipment();
                if (eq != null) {
                    eq.setHelmet(head);
                    // Armor indices are 0 boots, 1 leggings, 2 chestplate, matching the array
                    // built in eliminate().
                    eq.setChestplate(armor.length > 2 ? copy(armor[2]) : null);
                    eq.setLeggings(armor.length > 1 ? copy(armor[1]) : null);
                    eq.setBoots(armor.length > 0 ? copy(armor[0]) : null);
                    // Zero drop chances leave the equipment out of vanilla drops.
                    // handleMuttDeath() decides what drops instead.
                    eq.setHelmetDropChance(0f);
                    eq.setChestplateDropChance(0f);
                    eq.setLeggingsDropChance(0f);
                    eq.setBootsDropChance(0f);
                    eq.setItemInMainHandDropChance(0f);
                }
            });
        } catch (RuntimeException ex) {
            plugin.getLogger().log(Level.WARNING, "Could not spawn a Mutt in arena " + arena.name, ex);
            return;
        } finally {
            plugin.muttSpawning = false;
        }
        // the mutt may have been removed while spawning; then it is not tracked
        if (!z.isValid()) {
            plugin.getLogger().warning("A Mutt was removed right after spawning in world '" + world.getName()
                    + "'. Check that monsters are allowed there (Multiverse: /mv modify set monsters true) and the difficulty is not Peaceful.");
            return;
        }

        // Tracked only after the validity check. This entry drives target locking, mutt
        // attribution in trackAttack() and the death drops.
        mutts.put(z.getUniqueId(), info);
        // A mutt rising during a Blood Moon is buffed for the rest of that event.
        if (activeEvent == EventType.BLOOD_MOON) buffMutt(z);

        if (killer != null) {
            Msg.send(killer, "<dark_red>\u2620 <red>" + Msg.esc(victim.getName()) + "'s Mutt <gray>has risen and hunts you!");
            Msg.sound(killer, "entity.zombie.ambient", 1f, 0.5f);
        }

        // re-target the mutt at the nearest allowed tribute every half second
        new BukkitRunnable() {
            // Counts ticks in steps of the 10-tick period.
            int age = 0;

            @Override
            public void run() {
                // Stops once the mutt is gone or the match has moved to reset or waiting.
                if (!z.isValid() || state == State.RESETTING || state == State.WAITING) {
                    cancel();
                    return;
                }
                age += 10;
                // A lifetime of 0 or less keeps the mutt until reset. With 60, it is removed after
                // 120 runs, when age reaches 1200.
                int life = c.getInt("mutts.lifetime-seconds", 0);
                if (life > 0 && age >= life * 20) {
                    mutts.remove(z.getUniqueId());
                    z.remove();
                    cancel();
                    return;
                }
                Player target = nearestAllowed(info, z.getLocation());
                if (target != null) z.setTarget(target);
            }
        }.runTaskTimer(plugin, 10L, 10L);
    }

    private static void setBase(LivingEntity e, Attribute a, double v) {
        AttributeInstance ai = e.getAttribute(a);
        if (ai != null) ai.setBaseValue(v);
    }

    private List<Player> allowedTargets(MuttInfo mi) {
        List<Player> out = new ArrayList<>();
        for (Tribute t : tributes.values()) {
            if (!t.alive) continue;
            // A mutt hunts its credited killer and, in team mode, that killer's living teammates.
            boolean isKiller = mi.killer() != null && t.id.equals(mi.killer());
            boolean killerMate = teamMode && mi.killerTeam() >= 0 && t.team == mi.killerTeam();
            if (!isKiller && !killerMate) continue;
            Player p = Bukkit.getPlayer(t.id);
            if (p != null) out.add(p);
        }
        // If none of those is online, the fallback hands the mutt every living online tribute, the
        // victim's own teammates included.
        if (out.isEmpty() && cfg().getBoolean("mutts.fallback-nearest-tribute", true)) {
            for (Tribute t : tributes.values()) {
                Player p = t.alive ? Bukkit.getPlayer(t.id) : null;
                if (p != null) out.add(p);
            }
        }
        return out;
    }

    private Player nearestAllowed(MuttInfo mi, Location from) {
        Player best = null;
        double bd = Double.MAX_VALUE;
        for (Player p : allowedTargets(mi)) {
            // Players in another world are skipped, since distance is only compared within one
            // world.
            if (p.getWorld() != from.getWorld()) continue;
            double d = p.getLocation().distanceSquared(from);
            if (d < bd) {
                bd = d;
                best = p;
            }
        }
        return best;
    }

    /** Target lock: a mutt may only target the players from {@link #allowedTargets}; other mobs are not restricted. */
    public boolean muttMayTarget(Entity mutt, Entity target) {
        MuttInfo mi = mutts.get(mutt.getUniqueId());
        // Entities that are not mutts are not restricted.
        if (mi == null) return true;
        // A mutt may target only players from allowedTargets(), never other entities.
        if (target instanceof Player p) return allowedTargets(mi).contains(p);
        return false;
    }

    public boolean isMutt(Entity e) {
        return mutts.containsKey(e.getUniqueId());
    }

    public void handleMuttDeath(EntityDeathEvent e) {
        // Removed from tracking first, so its attribution and target rules end with it.
        MuttInfo mi = mutts.remove(e.getEntity().getUniqueId());
        if (mi == null) return;
        e.getDrops().clear();
        e.setDroppedExp(0);
        if (cfg().getBoolean("mutts.drop-armor-on-death", true)) {
            // The stored copies are cloned again, so the record's armor is left unchanged.
            for (ItemStack it : mi.armor()) if (valid(it)) e.getDrops().add(it.clone());
        }
    }

    private void removeMutts() {
        clearHorde();
        // Clears the horde first; ids with no entity found are skipped.
        for (UUID id : new ArrayList<>(mutts.keySet())) {
            Entity e = Bukkit.getEntity(id);
            if (e != null) e.remove();
        }
        mutts.clear();
    }

    // death cam

    private void deathCam(Player victim, Player killer, Location loc, Tribute t, Cause cause, String detail) {
        FileConfiguration c = cfg();

        // Restores the victim, since the lethal damage was cancelled or drained instead of killing
        // them.
        victim.setHealth(maxHealth(victim));
        victim.setFoodLevel(20);
        victim.setFireTicks(0);
        victim.setFreezeTicks(0);
        for (PotionEffect pe : new ArrayList<>(victim.getActivePotionEffects())) victim.removePotionEffect(pe.getType());
        plugin.lockMode(victim, GameMode.SPECTATOR);

        Location roam = safeSpectLoc(loc);

        showTitle(victim, "<red><bold>ELIMINATED",
                killer != null ? "<gray>Killed by <white>" + Msg.esc(killer.getName())
                        : "<gray>" + Msg.esc(detail == null ? "You have fallen" : detail));

        // The replay needs the cam enabled and a killer who is online and still alive. Otherwise
        // the victim is placed above the death spot at once.
        boolean cam = c.getBoolean("death-cam.enabled", true) && killer != null && killer.isOnline() && isAlive(killer.getUniqueId());
        if (!cam) {
            victim.teleport(roam);
            return;
        }

        final int secs = c.getInt("death-cam.seconds", 6);
        UUID vid = victim.getUniqueId();
        // Membership in deathCam keeps both tasks below running. leave() and finish() remove it,
        // which stops them.
        deathCam.add(vid);

        if (c.getBoolean("death-cam.overlay", true)) {
            // A carved pumpkin helmet gives the pumpkin overlay on screen; endCam() removes it.
            victim.getInventory().setHelmet(new ItemStack(Material.CARVED_PUMPKIN));
        }

        final String weapon = weaponName(t.lastWeapon);

        // shortly after, move the victim to the killer and watch through the killer's eyes
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            // Waits 2 ticks before moving the victim, and gives up if either player went offline
            // or the cam was ended.
            if (!victim.isOnline() || !killer.isOnline() || !deathCam.contains(vid)) return;
            victim.teleport(killer.getLocation());
            victim.setSpectatorTarget(killer);
        }, 2L);

        new BukkitRunnable() {
            int ticks = 0;

            @Override
            public void run() {
                // ticks rises by 10 per run. With 6 seconds the cam ends when ticks reaches 120,
                // on the twelfth run.
                ticks += 10;
                if (!victim.isOnline() || !deathCam.contains(vid)) {
                    cancel();
                    return;
                }
                // The cam also ends early when the killer goes offline.
                if (ticks >= secs * 20 || !killer.isOnline()) {
                    endCam(victim, roam);
                    cancel();
                    return;
                }
                // After the first second, a lost spectator target is restored.
                if (victim.getSpectatorTarget() == null && ticks > 20) {
                    victim.setSpectatorTarget(killer); // re-attach if the spectator target was lost
                }
                // Shows the killer's health in hearts to one decimal, so 13 HP becomes 6.5.
                double hearts = Math.round(killer.getHealth() / 2.0 * 10.0) / 10.0;
                victim.sendActionBar(Msg.mm("<red><bold>\u25b6 REPLAY <gray>| <white>" + Msg.esc(killer.getName())
                        + " <gray>used <white>" + weapon + " <gray>| <red>" + hearts + " \u2665 left"));
            }
        }.runTaskTimer(plugin, 4L, 10L);
    }

    private void endCam(Player v, Location roam) {
        // Removing the id first stops the replay task on its next run.
        deathCam.remove(v.getUniqueId());
        v.setSpectatorTarget(null);
        // Takes off the pumpkin overlay before the victim is teleported.
        v.getInventory().setHelmet(null);
        v.teleport(roam);
    }

    // winning

    private void checkWin() {
        if (state != State.RUNNING || startedWith < 2) return;
        Map<Integer, List<Tribute>> alive = new HashMap<>();
        for (Tribute t : tributes.values()) {
            // Groups the living tributes by team number.
            if (t.alive) alive.computeIfAbsent(t.team, k -> new ArrayList<>()).add(t);
        }
        // One or zero groups left ends the match: the last survivor wins in solo, the last
        // surviving team in team mode.
        if (alive.size() > 1) return;

        endGame(alive.isEmpty() ? new ArrayList<>() : alive.values().iterator().next());
    }

    /** Time is up: the surviving teams with the highest team kill total win. */
    private void endTimeout() {
        Map<Integer, Integer> teamKills = new HashMap<>();
        Map<Integer, List<Tribute>> alive = new HashMap<>();
        for (Tribute t : tributes.values()) {
            // Team totals include kills by members who have already died.
            teamKills.merge(t.team, t.kills, Integer::sum);
            if (t.alive) alive.computeIfAbsent(t.team, k -> new ArrayList<>()).add(t);
        }
        int best = -1;
        // Only teams with a living member can win. If none are alive, best stays -1 and the winner
        // list is empty.
        for (int team : alive.keySet()) best = Math.max(best, teamKills.getOrDefault(team, 0));
        List<Tribute> winners = new ArrayList<>();
        for (Map.Entry<Integer, List<Tribute>> e : alive.entrySet()) {
            if (teamKills.getOrDefault(e.getKey(), 0) == best) winners.addAll(e.getValue());
        }
        broadcast("<yellow><bold>Time is up! <gray>The survivor with the most kills takes the crown.");
        endGame(winners);
    }

    private void endGame(List<Tribute> winners) {
        // Guards against a second end, for example when checkWin() and the timeout land close
        // together.
        if (state != State.RUNNING) return;
        state = State.ENDING;
        // The end delay is at least 3 seconds.
        endTimer = Math.max(3, cfg().getInt("game.end-delay-seconds", 10));
        // no Mutt-Horde mob outlives the games
        clearHorde();

        Set<UUID> winIds = new HashSet<>();
        for (Tribute t : winners) winIds.add(t.id);

        // stats
        for (Tribute t : tributes.values()) {
            // Every tribute is recorded, including those who left, with winners and deaths
            // flagged.
            plugin.stats().record(t.id, t.name, t.kills, t.survived, winIds.contains(t.id), !t.alive);
        }
        plugin.stats().save();

        StringBuilder names = new StringBuilder();
        for (Tribute t : winners) {
            if (names.length() > 0) names.append("<gray>, <white>");
            names.append(Msg.esc(t.name));
        }
        String nm = winners.isEmpty() ? "Nobody" : names.toString();

        for (Player p : online()) {
            boolean won = winIds.contains(p.getUniqueId());
            showTitle(p, won ? "<gold><bold>VICTORY!" : "<red><bold>GAME OVER",
                    "<yellow>" + nm + (winners.size() > 1 ? " <gray>win" : " <gray>wins"));
            Msg.sound(p, won ? "ui.toast.challenge_complete" : "entity.wither.death", 1f, 1f);
        }
        broadcast("<gold><bold>" + (winners.isEmpty() ? "The games ended with no victor." : "The victor(s): <white>" + nm));

        // leaderboard
        List<Tribute> byKills = new ArrayList<>(tributes.values());
        // Sorted by kills, highest first; only the top three with at least one kill are printed.
        byKills.sort((a, b) -> Integer.compare(b.kills, a.kills));
        for (int i = 0; i < Math.min(3, byKills.size()); i++) {
            Tribute t = byKills.get(i);
            if (t.kills > 0) broadcast("<gray>#" + (i + 1) + " <white>" + Msg.esc(t.name)
                    + " <red>" + t.kills + " kills <gray>| survived <white>" + fmtTime(t.survived));
        }

        // firework salute for the winners
        if (!winners.isEmpty()) {
            // Firework color follows the first winner's team color.
            Color color = Color.fromRGB(PALETTE[winners.get(0).team % PALETTE.length].value());
            List<Tribute> w = new ArrayList<>(winners);
            // Two pulses per second of the end delay. The task stops early once the state leaves
            // ENDING.
            final int pulses = endTimer * 2;
            new BukkitRunnable() {
                int i = 0;

                @Override
                public void run() {
                    if (state != State.ENDING || i++ >= pulses) {
                        cancel();
                        return;
                    }
                    for (Tribute t : w) {
                        Player p = t.left ? null : Bukkit.getPlayer(t.id);
                        if (p == null) continue;
                        // Each firework lands up to 3 blocks off on each axis around the winner,
                        // one block up.
                        launchFirework(p.getLocation().add(rng.nextInt(7) - 3, 1, rng.nextInt(7) - 3), color);
                    }
                }
            }.runTaskTimer(plugin, 10L, 10L);
        }
    }

    private void launchFirework(Location l, Color color) {
        Firework fw = world.spawn(l, Firework.class, f -> {
            FireworkMeta m = f.getFireworkMeta();
            m.addEffect(FireworkEffect.builder().withColor(color).withFade(Color.WHITE)
                    .with(FireworkEffect.Type.BALL_LARGE).trail(true).build());
            // With power 0 and detonation after 8 ticks, the burst happens just above the winner.
            m.setPower(0);
            f.setFireworkMeta(m);
        });
        Bukkit.getScheduler().runTaskLater(plugin, fw::detonate, 8L);
    }

    // reset

    private void finish() {
        state = State.RESETTING;

        // The death cam is stopped before snapshots are restored. Tributes who left are not
        // restored again.
        for (Tribute t : tributes.values()) {
            deathCam.remove(t.id);
            Player p = t.left ? null : Bukkit.getPlayer(t.id);
            if (p != null && t.snapshot != null) {
                p.getInventory().clear();
                t.snapshot.restore(p, plugin);
            }
            // Every tribute is unregistered, whether present, offline or gone.
            plugin.unregister(t.id);
        }
        for (Map.Entry<UUID, PlayerSnapshot> e : spectators.entrySet()) {
            Player p = Bukkit.getPlayer(e.getKey());
            if (p != null) e.getValue().restore(p, plugin);
            plugin.unregister(e.getKey());
        }
        tributes.clear();
        spectators.clear();
        // Teams are dropped so the next match starts with an empty board.
        for (Team tm : new ArrayList<>(board.getTeams())) tm.unregister();

        removeMutts();
        restoreWorld();
        beginRestore();
    }

    /** Puts weather, border, time and difficulty back. */
    private void restoreWorld() {
        WorldBorder wb = world.getWorldBorder();
        if (origBorderCenter != null) wb.setCenter(origBorderCenter);
        // A saved size of 0 or less leaves the border size as it is.
        if (origBorderSize > 0) wb.setSize(origBorderSize);
        world.setStorm(origStorm);
        world.setThundering(origThunder);
        world.setTime(origTime);
        if (origDifficulty != null) world.setDifficulty(origDifficulty);
        activeEvent = null;
    }

    /** Restores all logged blocks, a limited number per tick. */
    private void beginRestore() {
        List<Map.Entry<BlockKey, BlockData>> entries = new ArrayList<>(blockLog.entrySet());
        // At least 100 blocks per tick. With 12 000 logged blocks and the default 5000, the
        // restore takes three ticks.
        int per = Math.max(100, cfg().getInt("reset.blocks-per-tick", 5000));
        new BukkitRunnable() {
            int i = 0;

            @Override
            public void run() {
                int end = Math.min(entries.size(), i + per);
                while (i < end) {
                    BlockKey k = entries.get(i).getKey();
                    // Written without physics, in the order of the copied list.
                    world.getBlockAt(k.x(), k.y(), k.z()).setBlockData(entries.get(i).getValue(), false);
                    i++;
                }
                if (i >= entries.size()) {
                    cancel();
                    finishReset();
                }
            }
        }.runTaskTimer(plugin, 1L, 1L);
    }

    private void finishReset() {
        blockLog.clear();
        protectedBlocks.clear();
        airdrops.clear();

        // remove dropped items, orbs, arrows, falling blocks, fireworks and primed TNT in the arena
        for (Entity e : world.getEntities()) {
            // Only entities within radius() of the arena are considered.
            if (!arena.contains(e.getLocation(), radius())) continue;
            if (e instanceof Item || e instanceof ExperienceOrb || e instanceof AbstractArrow
                    || e instanceof FallingBlock || e instanceof Firework
                    || e instanceof TNTPrimed) {
                e.remove();
            }
        }

        // Clears the last drawn sidebar lines, since updateSidebar() does not run while WAITING.
        for (String s : sidebarEntries) board.resetScores(s);
        sidebarEntries.clear();
        elapsed = 0;
        state = State.WAITING;
    }

    public void shutdown() {
        // Stops the tick loop for good. Unlike finish(), everything below runs at once, and the
        // logged blocks are written in this call.
        loop.cancel();
        for (Tribute t : new ArrayList<>(tributes.values())) {
            Player p = Bukkit.getPlayer(t.id);
            if (p != null && !t.left && t.snapshot != null) {
                p.getInventory().clear();
                t.snapshot.restore(p, plugin);
            }
            plugin.unregister(t.id);
        }
        for (Map.Entry<UUID, PlayerSnapshot> e : spectators.entrySet()) {
            Player p = Bukkit.getPlayer(e.getKey());
            if (p != null) e.getValue().restore(p, plugin);
            plugin.unregister(e.getKey());
        }
        tributes.clear();
        spectators.clear();
        removeMutts();
        // World settings are restored only when a match had changed them.
        if (state == State.FREEZE || state == State.RUNNING || state == State.ENDING) restoreWorld();
        for (Map.Entry<BlockKey, BlockData> e : blockLog.entrySet()) {
            world.getBlockAt(e.getKey().x(), e.getKey().y(), e.getKey().z()).setBlockData(e.getValue(), false);
        }
        blockLog.clear();
    }

    // block tracking

    private boolean tracking() {
        return state == State.FREEZE || state == State.RUNNING || state == State.ENDING;
    }

    public void record(Block b, boolean withNeighbors) {
        // Logs the pre-change data of a block that is about to change, optionally with its six
        // neighbours. Nothing is logged outside a match, in another world or beyond radius().
        if (!tracking() || b.getWorld() != world || !arena.contains(b.getLocation(), radius())) return;
        // putIfAbsent keeps the earliest state, so the reset returns the block to how it was
        // before the match.
        blockLog.putIfAbsent(BlockKey.of(b), b.getBlockData());
        // Neighbours are logged too, because a change can also affect the adjacent blocks.
        if (withNeighbors) {
            for (BlockFace f : new BlockFace[]{
                    BlockFace.UP, BlockFace.DOWN, BlockFace.NORTH, BlockFace.SOUTH, BlockFace.EAST, BlockFace.WEST}) {
                Block n = b.getRelative(f);
                blockLog.putIfAbsent(BlockKey.of(n), n.getBlockData());
            }
        }
    }

    public void record(BlockState s) {
        // Same rules as the block variant, using the state's location and data.
        if (!tracking() || s.getWorld() != world || !arena.contains(s.getLocation(), radius())) return;
        blockLog.putIfAbsent(BlockKey.of(s.getLocation()), s.getBlockData());
    }

    public boolean isProtected(Block b) {
        // Protection only applies while the match is being tracked.
        return tracking() && protectedBlocks.contains(BlockKey.of(b));
    }

    public boolean allowBreak() {
        return cfg().getBoolean("game.allow-block-break", true);
    }

    public boolean allowPlace() {
        return cfg().getBoolean("game.allow-block-place", true);
    }

    // player movement

    /** During the freeze phase nobody may move off their plate. */
    public void handleMove(PlayerMoveEvent e) {
        // Only affects tributes during FREEZE.
        if (state != State.FREEZE || !tributes.containsKey(e.getPlayer().getUniqueId())) return;
        Location from = e.getFrom();
        Location to = e.getTo();
        if (to == null) return;
        // Turning the head and falling are allowed. Any horizontal step or upward move is reverted
        // to the previous position while keeping the new yaw and pitch.
        if (from.getX() != to.getX() || from.getZ() != to.getZ() || to.getY() > from.getY()) {
            Location back = from.clone();
            back.setYaw(to.getYaw());
            back.setPitch(to.getPitch());
            e.setTo(back);
        }
    }

    // scoreboard

    private void updateSidebar() {
        // Old entries are reset before drawing, so only the current lines remain.
        for (String s : sidebarEntries) board.resetScores(s);
        sidebarEntries.clear();

        List<String> lines = new ArrayList<>();
        lines.add("<dark_gray>\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500");
        switch (state) {
            case FREEZE -> {
                lines.add("<gray>Arena: <white>" + Msg.esc(arena.name));
                lines.add("<gray>Tributes: <green>" + tributes.size());
                lines.add("<gray>Weather: " + weatherName());
                lines.add("<yellow>Starting in <white>" + countdown + "s");
            }
            case RUNNING -> {
                int duration = cfg().getInt("game.duration-seconds", 300);
                lines.add("<gray>Tributes: <green>" + aliveCount());
                lines.add("<gray>Time left: <yellow>" + fmtTime(duration - elapsed));
                lines.add("<gray>Border: <aqua>" + (int) world.getWorldBorder().getSize());
                lines.add("<gray>Weather: " + weatherName());
                lines.add("<gray>Airdrop: <gold>" + Math.max(0, nextAirdropAt - elapsed) + "s");
                if (activeEvent != null) {
                    lines.add("<gray>Event: <red>" + activeEvent.name().replace('_', ' ')
                            + " <white>" + Math.max(0, eventEndsAt - elapsed) + "s");
                } else {
                    lines.add("<gray>Next event: <white>" + Math.max(0, nextEventAt - elapsed) + "s");
                }
            }
            case ENDING -> lines.add("<gold>Game over!");
            default -> lines.add("<gray>Resetting map...");
        }
        lines.add("<dark_gray>\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500<reset>");

        // highest score = topmost line
        int score = lines.size();
        int idx = 0;
        for (String line : lines) {
            // A hidden section-sign suffix with the line index in hex keeps entries unique, so
            // identical lines such as the two separators do not merge into one score.
            String entry = LegacyComponentSerializer.legacySection().serialize(Msg.mm(line)) + "\u00a7" + Integer.toHexString(idx++);
            // The first line gets the highest score, the line count, and each following line one
            // less, so the lines display top to bottom in list order.
            sidebar.getScore(entry).setScore(score--);
            sidebarEntries.add(entry);
        }
    }
}
