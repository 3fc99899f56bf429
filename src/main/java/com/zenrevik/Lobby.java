package com.zenrevik;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.logging.Level;

import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.scoreboard.Criteria;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Scoreboard;

/**
 * The waiting room. Everyone who joins is stripped and parked at the main
 * lobby. A countdown runs while enough players wait; when it ends a random
 * idle arena is picked (preferring arenas with enough spawns and, if
 * configured, skipping the one that just played), and the still-online
 * players are handed to that arena's game.
 */
public final class Lobby {

    private final HungerGamesPlugin plugin;
    /** The tributes currently waiting, with their real inventories stored. */
    // Insertion-ordered: queue order = who joined first - the first ones in line are taken into a game.
    private final Map<UUID, PlayerSnapshot> queue = new LinkedHashMap<>();
    private final Scoreboard board;
    private final Objective sidebar;
    private final List<String> entries = new ArrayList<>();
    private final BukkitTask loop;

    private boolean counting;
    private boolean forced;
    private int countdown;

    public Lobby(HungerGamesPlugin plugin) {
        this.plugin = plugin;
        board = Bukkit.getScoreboardManager().getNewScoreboard();
        sidebar = board.registerNewObjective("hglobby", Criteria.DUMMY, Msg.mm("<yellow><bold>HUNGER GAMES"));
        sidebar.setDisplaySlot(DisplaySlot.SIDEBAR);
        // The first tick runs after 20 server ticks, then every 20. One tick is one second at
        // normal server speed, so countdown is counted in seconds.
        loop = Bukkit.getScheduler().runTaskTimer(plugin, this::tick, 20L, 20L);
    }

    public boolean has(UUID id) { return queue.containsKey(id); }
    public int size() { return queue.size(); }

    /** @return null on success, otherwise an error message */
    public String join(Player p) {
        if (plugin.arenas().mainLobby == null)
            return "<red>The waiting lobby has not been set up yet. (<yellow>/hg setlobby</yellow>)";
        if (queue.containsKey(p.getUniqueId()))
            return "<red>You are already in the lobby.";
        // The snapshot is taken before the reset below so it holds the real inventory, effects and
        // stats. Swapping the order would store an empty player.
        queue.put(p.getUniqueId(), PlayerSnapshot.capture(p));
        // Reset inventory, effects, health, food, fire and XP.
        p.getInventory().clear();
        // This loops over a copy, so removing effects does not change the collection being
        // iterated.
        for (PotionEffect e : new ArrayList<>(p.getActivePotionEffects()))
            p.removePotionEffect(e.getType());
        AttributeInstance max = p.getAttribute(Attribute.MAX_HEALTH);
        // Without a max-health attribute the player is healed to 20.
        p.setHealth(max == null ? 20 : max.getValue());
        p.setFoodLevel(20); p.setSaturation(20f); p.setFireTicks(0); p.setLevel(0); p.setExp(0f);
        plugin.lockMode(p, GameMode.ADVENTURE);
        p.setScoreboard(board);
        p.teleport(plugin.arenas().mainLobby);

        broadcast("<white>" + Msg.esc(p.getName()) + " <gray>joined the lobby <dark_gray>(<green>"
                + queue.size() + "<dark_gray>)");
        return null;
    }

    public void leave(Player p) {
        PlayerSnapshot s = queue.remove(p.getUniqueId());
        // Players not in the queue are ignored, so a second call does nothing.
        if (s == null) return;
        s.restore(p, plugin);
        // The snapshot is restored even for a player who is no longer online. Only the chat
        // message needs them online.
        if (p.isOnline()) Msg.send(p, "<gray>You left the lobby.");
    }

    /** /hg start - skip straight to the game start (1 player is enough). */
    public void forceStart() {
        forced = true;
        if (!counting) {
            counting = true;
            // A new forced count always starts at 3, whatever a normal countdown had left.
            countdown = 3;
        } else {
            // A running countdown is only shortened, never lengthened: 20 becomes 3, 2 stays 2.
            countdown = Math.min(countdown, 3);
        }
    }

    public void shutdown() {
        // The timer stops first, so no later tick starts a countdown or a game from the queue
        // being emptied here.
        loop.cancel();
        // Restore anyone still waiting who is online.
        for (var e : queue.entrySet()) {
            Player p = Bukkit.getPlayer(e.getKey());
            // Snapshots of offline players are dropped here without being restored.
            if (p == null) continue;
            e.getValue().restore(p, plugin);
        }
        queue.clear();
    }

    private void broadcast(String mm) {
        for (UUID id : queue.keySet()) {
            Player p = Bukkit.getPlayer(id);
            if (p != null) Msg.send(p, mm);
        }
    }

    private void tick() {
        try {
        // drop offline players
        queue.keySet().removeIf(id -> {
            if (Bukkit.getPlayer(id) != null) return false;
            plugin.unlockMode(id);
            return true;
        });

        int min = plugin.getConfig().getInt("game.min-players", 2);
        if (queue.isEmpty()) {
            counting = false;
            forced = false;
        } else if (!counting) {
            // /hg start bypasses min-players entirely - even 1 player can start
            if (forced || queue.size() >= min) {
                counting = true;
                countdown = plugin.getConfig().getInt("game.lobby-countdown-seconds", 30);
                broadcast("<green>Enough tributes have gathered! A random arena will be chosen soon.");
            }
        } else if (!forced && queue.size() < min) {
            counting = false;
            broadcast("<red>Not enough tributes - countdown cancelled.");
        } else if (countdown <= 0) {
            if (tryStart(min)) {
                counting = false;
                forced = false;
                // Reset so the next round's busy notice shows once again.
                noArenaWarned = false;
            } else {
                // no arena is free right now - wait here and try again next tick
                for (UUID id : queue.keySet()) {
                    Player p = Bukkit.getPlayer(id);
                    if (p != null) p.sendActionBar(Msg.mm("<yellow>Waiting for a free arena..."));
                }
                if (!noArenaWarned) {
                    noArenaWarned = true;
                    broadcast("<yellow>All arenas are busy or not set up - you will be moved in as soon as one is free.");
                }
            }
        } else {
            // With 30 seconds the announcements come at 30, 20, 10 and 5 down to 1.
            if (countdown <= 5 || countdown % 10 == 0) {
                for (UUID id : queue.keySet()) {
                    Player p = Bukkit.getPlayer(id);
                    if (p == null) continue;
                    p.sendActionBar(Msg.mm("<yellow>Arena selection in <white>" + countdown + "s"));
                    Msg.sound(p, "block.note_block.hat", 1f, 1f);
                }
            }
            // The decrement comes after the announcement, so 0 is never announced. The tick after
            // reaching 0 tries the start.
            countdown--;
        }
        updateSidebar();
        } catch (Exception e) {
            plugin.getLogger().log(Level.SEVERE, "Lobby tick error", e);
        }
    }

    private boolean noArenaWarned;

    /** A random usable arena, preferring ones with room for everyone and not repeating the last map. */
    private Arena pickArena(int players) {
        List<Arena> idle = new ArrayList<>();
        for (Arena a : plugin.arenas().all()) {
            World w = a.world();
            if (!a.ready() || w == null) continue;
            Game g = plugin.existingGame(a.name);
            // An arena with an existing game counts as idle only when that game is WAITING with no
            // tributes.
            if (g != null && (g.state() != Game.State.WAITING || g.tributeCount() != 0)) continue;
            if (plugin.worldBusy(w)) continue;
            idle.add(a);
        }
        if (idle.isEmpty()) return null;
        List<Arena> roomy = new ArrayList<>();
        for (Arena a : idle) if (a.spawns.size() >= players) roomy.add(a);
        // If no arena has a spawn for everyone, all idle arenas stay eligible and the extra
        // players wait.
        if (!roomy.isEmpty()) idle = roomy;
        String last = plugin.lastArena();
        // The last arena is removed only when another choice remains, so a single idle arena is
        // still used.
        if (plugin.getConfig().getBoolean("arenas.avoid-repeat", true) && idle.size() > 1 && last != null)
            idle.removeIf(a -> a.name.equalsIgnoreCase(last));
        return idle.get(ThreadLocalRandom.current().nextInt(idle.size()));
    }

    /**
     * Pick an arena + tributes and hand them to a game. Returns false when there is nothing to
     * start with yet (no usable arena, too few players online) - the caller keeps waiting and
     * tries again. Only as many players as the arena has spawns go in; the rest stay queued.
     */
    private boolean tryStart(int min) {
        Arena arena = pickArena(queue.size());
        if (arena == null) return false;
        List<Player> players = new ArrayList<>();
        // Only as many as the arena has spawns - the rest wait for another round.
        for (UUID id : queue.keySet()) {
            // Players are taken in join order up to the spawn count. Offline ones are skipped and
            // left for the next tick to drop.
            if (players.size() >= arena.spawns.size()) break;
            Player p = Bukkit.getPlayer(id);
            if (p != null) players.add(p);
        }
        // Never start on nobody: even a forced start needs at least one player online.
        if (players.size() < (forced ? 1 : min)) return false;

        Game g = plugin.gameFor(arena);
        for (Player p : players)
            g.adopt(p, queue.remove(p.getUniqueId()));
        g.begin();
        return true;
    }

    private void updateSidebar() {
        // The old lines are removed by their stored entry strings, because the text changes every
        // second.
        for (String s : entries) board.resetScores(s);
        entries.clear();
        int min = plugin.getConfig().getInt("game.min-players", 2);
        List<String> lines = new ArrayList<>();
        lines.add("<dark_gray>───────────────");
        lines.add("<gray>Players: <green>" + queue.size());
        lines.add(counting
                ? "<yellow>Arena in <white>" + Math.max(0, countdown) + "s"
                : "<yellow>Need <white>" + min + "<yellow> players");
        lines.add("<gray>Map: <white>random");
        lines.add("<dark_gray>───────────────<reset>");
        // Scores run from lines.size() down to 1, so the sidebar, which shows the highest first,
        // keeps list order.
        int score = lines.size();
        int idx = 0;
        for (String line : lines) {
            // Unique invisible suffix per line - scoreboard entries must be unique strings
            String entry = LegacyComponentSerializer.legacySection().serialize(Msg.mm(line))
                    + "§" + Integer.toHexString(idx++);
            sidebar.getScore(entry).setScore(score--);
            entries.add(entry);
        }
    }
}
