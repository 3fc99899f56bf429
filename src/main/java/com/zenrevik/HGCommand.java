/*
 * Handles the /hg command and its tab completion. onCommand matches the first argument
 * case-insensitively and passes it to one handler per subcommand; a missing or unknown subcommand
 * shows the help text. Handlers read and change shared plugin state through the plugin's
 * accessors: the waiting lobby, the per-arena Game instances, the arena definitions and the stats
 * store. Admin handlers check the hungergames.admin permission before anything else. Arena edits
 * change fields on the Arena object and then call the arena manager's save. Player-only handlers
 * turn console senders away before using the sender's location or UUID.
 */
package com.zenrevik;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.block.Barrel;
import org.bukkit.block.BlockState;
import org.bukkit.block.Chest;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public final class HGCommand implements CommandExecutor, TabCompleter {

    /**
     * Shared by the validation in top and the completions for /hg top, so accepted and suggested
     * leaderboard types stay in step.
     */
    private static final List<String> TOP_TYPES = List.of("kills", "wins", "survival", "games", "deaths");

    private final HungerGamesPlugin plugin;

    public HGCommand(HungerGamesPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Sends the denial itself, so callers simply return on false without writing their own
     * message.
     */
    private boolean admin(CommandSender s) {
        if (s.hasPermission("hungergames.admin")) return true;
        Msg.send(s, "<red>You do not have permission to do that.");
        return false;
    }

    @Override
    public boolean onCommand(CommandSender s, Command cmd, String label, String[] a) {
        if (a.length == 0) { help(s); return true; }
        // Locale.ROOT makes the lowercasing independent of the server's default locale, so a
        // subcommand always matches its case label.
        switch (a[0].toLowerCase(Locale.ROOT)) {
            case "join" -> join(s);
            case "setlobby" -> setLobby(s);
            case "leave" -> leave(s);
            case "spectate", "spec" -> spectate(s, a);
            case "top", "leaderboard", "lb" -> top(s, a);
            case "stats" -> stats(s, a);
            case "list" -> list(s);
            case "start" -> control(s, a, true);
            case "stop" -> control(s, a, false);
            case "reload" -> { if (admin(s)) { plugin.reload(); Msg.send(s, "<green>Config reloaded."); } }
            case "arena" -> arena(s, a);
            default -> help(s);
        }
        return true;
    }

    private void help(CommandSender s) {
        Msg.send(s, "<yellow>/hg join<gray> - join the waiting lobby (a random arena is picked when it starts)");
        Msg.send(s, "<yellow>/hg leave<gray> - leave your game");
        Msg.send(s, "<yellow>/hg spectate [arena]<gray> - watch a game");
        Msg.send(s, "<yellow>/hg top [kills|wins|survival|games|deaths]<gray> - leaderboard");
        Msg.send(s, "<yellow>/hg stats [player]<gray> - your stats");
        Msg.send(s, "<yellow>/hg list<gray> - arenas");
        // Uses the same permission as admin() but without a denial message, so non-admins just see
        // fewer lines.
        if (s.hasPermission("hungergames.admin")) {
            Msg.send(s, "<red>/hg start|stop [arena]<gray>, <red>/hg setlobby<gray>, <red>/hg reload<gray>, <red>/hg arena ...");
        }
    }

    // ---------- public commands ----------

    private void join(CommandSender s) {
        if (!(s instanceof Player p)) { Msg.send(s, "<red>Players only."); return; }
        // A player already in a game or already queued is refused here; otherwise the lobby
        // decides and returns an error message, or null on success.
        if (plugin.gameOf(p.getUniqueId()) != null || plugin.lobby().has(p.getUniqueId())) {
            Msg.send(p, "<red>You are already in a game. Use <yellow>/hg leave</yellow> first.");
            return;
        }
        String err = plugin.lobby().join(p);
        if (err != null) Msg.send(p, err);
    }

    private void leave(CommandSender s) {
        if (!(s instanceof Player p)) return;
        // The lobby is checked first, so a queued player is removed from the queue and never
        // looked up as a game member; this branch sends no confirmation of its own.
        if (plugin.lobby().has(p.getUniqueId())) { plugin.lobby().leave(p); return; }
        Game g = plugin.gameOf(p.getUniqueId());
        if (g == null) { Msg.send(p, "<red>You are not in a game."); return; }
        g.leave(p);
        Msg.send(p, "<gray>You left the game.");
    }

    private void setLobby(CommandSender s) {
        if (!admin(s)) return;
        if (!(s instanceof Player p)) { Msg.send(s, "<red>Players only."); return; }
        // Stores a copy of the location, so later changes to the player's Location object cannot
        // move the saved lobby point.
        plugin.arenas().mainLobby = p.getLocation().clone();
        plugin.arenas().save();
        Msg.send(p, "<green>Waiting lobby set.");
    }

    private void spectate(CommandSender s, String[] a) {
        if (!(s instanceof Player p)) { Msg.send(s, "<red>Players only."); return; }
        if (plugin.gameOf(p.getUniqueId()) != null || plugin.lobby().has(p.getUniqueId())) {
            Msg.send(p, "<red>You are already in a game."); return;
        }
        Game target = null;
        if (a.length <= 1) {
            // the first running game, otherwise the first arena that has a center
            for (Game g : plugin.games()) if (g.isActiveMap()) { target = g; break; }
            if (target == null) {
                // gameFor creates and registers a Game for the arena if none exists yet, so
                // spectating an idle arena creates its game instance.
                for (Arena ar : plugin.arenas().all()) if (ar.center != null) { target = plugin.gameFor(ar); break; }
            }
        } else {
            Arena ar = plugin.arenas().get(a[1]);
            // An unknown arena name leaves target null and ends in the same "No game to spectate"
            // message as having no arenas at all.
            if (ar != null) target = plugin.gameFor(ar);
        }
        if (target == null) { Msg.send(p, "<red>No game to spectate."); return; }
        String err = target.spectate(p);
        if (err != null) Msg.send(p, err);
        else Msg.send(p, "<gray>You are now spectating. Use <yellow>/hg leave</yellow> to return.");
    }

    private void top(CommandSender s, String[] a) {
        // Without a type argument the leaderboard defaults to kills.
        String type = a.length > 1 ? a[1].toLowerCase(Locale.ROOT) : "kills";
        if (!TOP_TYPES.contains(type)) {
            Msg.send(s, "<red>Types: <white>" + String.join(", ", TOP_TYPES)); return;
        }
        Msg.send(s, "<gold><bold>Top 10 - " + type);
        List<Map.Entry<UUID, StatsManager.Stats>> list = plugin.stats().top(type, 10);
        if (list.isEmpty()) { Msg.send(s, "<gray>No games have been played yet."); return; }
        int rank = 1;
        for (Map.Entry<UUID, StatsManager.Stats> e : list) {
            long v = StatsManager.value(e.getValue(), type);
            // Survival values are shown as minutes and seconds, e.g. 125 becomes "2m 5s"; every
            // other type is printed as a plain number.
            String shown = type.equals("survival") ? (v / 60) + "m " + (v % 60) + "s" : String.valueOf(v);
            Msg.send(s, "<gray>" + (rank++) + ". <white>" + Msg.esc(e.getValue().name) + " <dark_gray>- <yellow>" + shown);
        }
    }

    private void stats(CommandSender s, String[] a) {
        UUID id = null; String name = null;
        if (a.length > 1) {
            // getOfflinePlayerIfCached resolves only names the server already knows, without a
            // remote lookup; an unknown name leaves id null and ends in "No stats found".
            OfflinePlayer op = Bukkit.getOfflinePlayerIfCached(a[1]);
            if (op != null) { id = op.getUniqueId(); name = op.getName(); }
        } else if (s instanceof Player p) { id = p.getUniqueId(); name = p.getName(); }
        StatsManager.Stats st = id == null ? null : plugin.stats().get(id);
        if (st == null) { Msg.send(s, "<red>No stats found."); return; }
        // Prefers the name returned by the server and falls back to the name stored in the stats
        // record.
        Msg.send(s, "<gold><bold>Stats for <white>" + Msg.esc(name == null ? st.name : name));
        Msg.send(s, "<gray>Games: <white>" + st.games + " <gray>Wins: <green>" + st.wins +
                " <gray>Kills: <red>" + st.kills + " <gray>Deaths: <white>" + st.deaths);
        // The total is truncated to whole minutes, e.g. 179 becomes "2m", while the best time
        // keeps its seconds.
        Msg.send(s, "<gray>Longest survival: <white>" + (st.survivalBest / 60) + "m " + (st.survivalBest % 60) +
                "s <gray>| Total survived: <white>" + (st.survivalTotal / 60) + "m");
    }

    private void list(CommandSender s) {
        Msg.send(s, "<gold>Lobby: <white>" + plugin.lobby().size() + " <gray>waiting");
        if (plugin.arenas().all().isEmpty()) { Msg.send(s, "<gray>No arenas created yet."); return; }
        for (Arena a : plugin.arenas().all()) {
            // existingGame never creates an instance, so listing leaves arenas untouched; an arena
            // with no instance shows WAITING and 0 players, and the capacity shown is its spawn
            // count.
            Game g = plugin.existingGame(a.name);
            String st = g == null ? "WAITING" : g.state().name();
            int n = g == null ? 0 : g.tributeCount();
            Msg.send(s, "<yellow>" + Msg.esc(a.name) + " <gray>- " + (a.ready() ? "<green>ready" : "<red>incomplete") +
                    " <gray>| " + st + " <gray>| players: <white>" + n + "<gray>/<white>" + a.spawns.size());
        }
    }

    private void control(CommandSender s, String[] a, boolean start) {
        if (!admin(s)) return;
        if (start) {
            // Any arena argument is ignored for start; the lobby countdown is shortened instead of
            // a specific arena being started.
            plugin.lobby().forceStart();
            Msg.send(s, "<green>Lobby countdown shortened - a random arena will be chosen.");
            return;
        }
        Game g = null;
        if (a.length > 1) {
            Arena ar = plugin.arenas().get(a[1]);
            // existingGame is used so stopping a named arena never creates a game; without a name
            // the player's own game is stopped, and a console sender without a name gets the error
            // below.
            if (ar != null) g = plugin.existingGame(ar.name);
        } else if (s instanceof Player p) {
            g = plugin.gameOf(p.getUniqueId());
        }
        if (g == null) { Msg.send(s, "<red>No such game. Specify an arena that has players."); return; }
        g.forceStop();
        Msg.send(s, "<green>Game stopped.");
    }

    // ---------- arena admin ----------

    private void arenaHelp(CommandSender s) {
        Msg.send(s, "<yellow>/hg arena <create|delete|setspectate|setcenter|setborder|setfinalborder|addspawn|clearspawns|pos1|pos2|scan|info> <name>");
        Msg.send(s, "<yellow>/hg arena list");
    }

    private void arena(CommandSender s, String[] a) {
        if (!admin(s)) return;
        // a[1] is the arena subcommand and a[2] the arena name; "list" needs no name and reuses
        // the /hg list output.
        if (a.length < 2) { arenaHelp(s); return; }
        String sub = a[1].toLowerCase(Locale.ROOT);
        if (sub.equals("list")) { list(s); return; }
        if (a.length < 3) { arenaHelp(s); return; }
        String name = a[2];
        ArenaManager am = plugin.arenas();
        if (sub.equals("create")) {
            if (am.get(name) != null) { Msg.send(s, "<red>That arena already exists."); return; }
            am.create(name);
            Msg.send(s, "<green>Arena <white>" + Msg.esc(name) + "<green> created. Now set the center, spawns, pos1/pos2 and scan.");
            return;
        }
        Arena ar = am.get(name);
        if (ar == null) { Msg.send(s, "<red>Unknown arena."); return; }
        if (sub.equals("delete")) {
            // dropIdleGame returns true when the arena has no game instance or when it shuts down
            // and removes an idle one; a busy game blocks the delete.
            if (!plugin.dropIdleGame(ar.name)) { Msg.send(s, "<red>A game is running in that arena."); return; }
            am.delete(name);
            Msg.send(s, "<green>Arena deleted.");
            return;
        }
        // border settings work from the console / command blocks as well - they only take a size
        if (sub.equals("setborder") || sub.equals("setfinalborder")) {
            if (a.length < 4) { Msg.send(s, "<red>Usage: <yellow>/hg arena " + sub + " <name> <size|auto>"); return; }
            Game running = plugin.existingGame(ar.name);
            // Border edits only require that the game is not busy, while the edits further down
            // also drop the idle instance.
            if (running != null && running.isBusy()) { Msg.send(s, "<red>Wait until the game in that arena is finished."); return; }
            // A value of 0 stands for "auto"; a number below 5 is rejected, and e.g. "30.5" is
            // stored as 30.5.
            double v = 0;
            if (!a[3].equalsIgnoreCase("auto")) {
                try { v = Double.parseDouble(a[3]); } catch (NumberFormatException e) { Msg.send(s, "<red>That is not a number."); return; }
                if (v < 5) { Msg.send(s, "<red>The size must be at least 5 (or <yellow>auto</yellow>)."); return; }
            }
            if (sub.equals("setborder")) ar.borderSize = v; else ar.borderFinal = v;
            am.save();
            Msg.send(s, "<green>" + (sub.equals("setborder") ? "Start" : "Final") + " border size for <white>" + Msg.esc(ar.name) +
                    "<green>: <white>" + (v > 0 ? String.valueOf((int) v) : "auto") + "<green>. It closes around the arena center.");
            return;
        }
        if (sub.equals("info")) {
            // Counts cornucopia chests by horizontal distance from the center, ignoring Y; with
            // the default radius 12, a chest at dx 6, dz 8 gives 36+64=100 ≤ 144 and is counted.
            // Without a center the count stays 0.
            double r = plugin.getConfig().getDouble("cornucopia.radius", 12);
            int corn = 0;
            if (ar.center != null) {
                for (Location l : ar.chests) {
                    double dx = l.getX() - ar.center.getX(), dz = l.getZ() - ar.center.getZ();
                    if (dx * dx + dz * dz <= r * r) corn++;
                }
            }
            Msg.send(s, "<yellow>" + Msg.esc(ar.name) + "<gray>: center " + yn(ar.center) + ", spectate " + yn(ar.spectate) +
                    ", bounds " + (ar.hasBounds() ? "<green>yes" : "<red>no") +
                    "<gray>, border <white>" + (ar.borderSize > 0 ? String.valueOf((int) ar.borderSize) : "auto") +
                    "<gray>, spawns <white>" + ar.spawns.size() + "<gray>, chests <white>" + ar.chests.size() +
                    " <gray>(cornucopia <white>" + corn + "<gray>)");
            return;
        }
        // Every subcommand from here on uses the player's position, so console senders are turned
        // away.
        if (!(s instanceof Player p)) { Msg.send(s, "<red>Players only."); return; }
        // Any idle game instance is removed before the arena is edited, so the next gameFor builds
        // a new Game from the edited arena; a busy game blocks the edit.
        if (!plugin.dropIdleGame(ar.name)) { Msg.send(s, "<red>Wait until the game in that arena is finished."); return; }
        Location loc = p.getLocation();
        switch (sub) {
            case "setspectate" -> { ar.spectate = loc.clone(); Msg.send(s, "<green>Spectator spot set."); }
            case "setcenter" -> { ar.center = loc.clone(); Msg.send(s, "<green>Center (border + cornucopia) set."); }
            case "addspawn" -> {
                Location l = loc.clone();
                // Centers the spawn on its block while keeping Y and facing: x 10.7 becomes 10.5,
                // and since getBlockX floors, -3.2 becomes -3.5.
                l.setX(l.getBlockX() + 0.5);
                l.setZ(l.getBlockZ() + 0.5);
                ar.spawns.add(l);
                Msg.send(s, "<green>Spawn #" + ar.spawns.size() + " added.");
            }
            case "clearspawns" -> { ar.spawns.clear(); Msg.send(s, "<green>Spawns cleared."); }
            case "pos1" -> { ar.pos1 = loc.clone(); Msg.send(s, "<green>Position 1 set."); }
            case "pos2" -> { ar.pos2 = loc.clone(); Msg.send(s, "<green>Position 2 set."); }
            case "scan" -> scan(p, ar);
            // Returns before the save below, so an unknown subcommand writes nothing.
            default -> { arenaHelp(s); return; }
        }
        // One save covers every edit branch above, including scan.
        am.save();
    }

    private static String yn(Location l) { return l == null ? "<red>no<gray>" : "<green>yes<gray>"; }

    private void scan(Player p, Arena ar) {
        // The scan needs both corners and a resolvable world; otherwise it stops before clearing
        // the stored chest list.
        if (!ar.hasBounds() || ar.world() == null) { Msg.send(p, "<red>Set pos1 and pos2 (and the center) first."); return; }
        World w = ar.world();
        // Sorts the corners so the loops work whichever corner was set first.
        int minX = Math.min(ar.pos1.getBlockX(), ar.pos2.getBlockX()), maxX = Math.max(ar.pos1.getBlockX(), ar.pos2.getBlockX());
        int minZ = Math.min(ar.pos1.getBlockZ(), ar.pos2.getBlockZ()), maxZ = Math.max(ar.pos1.getBlockZ(), ar.pos2.getBlockZ());
        // The list is rebuilt from scratch, so a container that has been removed since the last
        // scan drops out.
        ar.chests.clear();
        // >> 4 turns a block coordinate into a chunk coordinate with floor division by 16, which
        // also holds for negative values: x from -5 to 20 covers chunks -1 through 1.
        for (int cx = minX >> 4; cx <= maxX >> 4; cx++)
            for (int cz = minZ >> 4; cz <= maxZ >> 4; cz++) {
                Chunk ch = w.getChunkAt(cx, cz);
                // Passing false asks for the block states without snapshot copies, since they are
                // only read here.
                for (BlockState st : ch.getTileEntities(false)) {
                    if (st instanceof Chest || st instanceof Barrel) {
                        Location l = st.getLocation();
                        // Chunks reach past the corners, so each container is filtered through
                        // ar.contains with a zero argument before it is stored.
                        if (ar.contains(l, 0)) ar.chests.add(l);
                    }
                }
            }
        Msg.send(p, "<green>Registered <white>" + ar.chests.size() + "<green> loot chests/barrels.");
    }

    // ---------- tab completion ----------

    @Override
    public List<String> onTabComplete(CommandSender s, Command cmd, String label, String[] a) {
        List<String> out = new ArrayList<>();
        // First argument: all players get the public subcommands and admins also get the admin
        // ones; aliases such as spec and lb are accepted by onCommand but are not suggested.
        if (a.length == 1) {
            out.addAll(List.of("join", "leave", "spectate", "top", "stats", "list"));
            if (s.hasPermission("hungergames.admin")) out.addAll(List.of("start", "stop", "reload", "arena", "setlobby"));
        } else if (a.length == 2) {
            switch (a[0].toLowerCase(Locale.ROOT)) {
                case "spectate", "spec", "stop" -> plugin.arenas().all().forEach(x -> out.add(x.name));
                case "top" -> out.addAll(TOP_TYPES);
                case "arena" -> out.addAll(List.of("create", "delete", "setspectate", "setcenter", "setborder",
                        "setfinalborder", "addspawn", "clearspawns", "pos1", "pos2", "scan", "info", "list"));
            }
        } else if (a.length == 3 && a[0].equalsIgnoreCase("arena")) {
            plugin.arenas().all().forEach(x -> out.add(x.name));
        } else if (a.length == 4 && a[0].equalsIgnoreCase("arena")
                && (a[1].equalsIgnoreCase("setborder") || a[1].equalsIgnoreCase("setfinalborder"))) {
            // Only the border subcommands get a fourth-argument suggestion, the "auto" keyword;
            // numeric sizes are left to the user.
            out.add("auto");
        }
        // Bukkit passes the word being typed as the last element, which can be empty; an empty
        // word keeps every suggestion, and otherwise only case-insensitive prefix matches remain.
        String last = a[a.length - 1].toLowerCase(Locale.ROOT);
        out.removeIf(x -> !x.toLowerCase(Locale.ROOT).startsWith(last));
        return out;
    }
}
