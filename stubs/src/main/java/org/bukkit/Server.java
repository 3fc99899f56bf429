// Part of the Paper server stand-in (stubs/): a plain in-memory replacement of the server API.
package org.bukkit;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.attribute.Attribute;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.Container;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.ScoreboardManager;
import org.yaml.snakeyaml.Yaml;

/**
 * The server: its worlds, players, entities, scheduler and events, and below them the host's
 * helpers that tests and the console host drive it with (the plugin never calls those).
 */
public class Server {
    /** Every entity in a world, players included while online. */
    public final Map<UUID, Entity> entities = new LinkedHashMap<>();
    private final File folder;
    private final Map<String, World> worlds = new LinkedHashMap<>();
    /** Every player ever seen, by lower-cased name. */
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final PluginManager pluginManager = new PluginManager();
    private final ScoreboardManager scoreboards = new ScoreboardManager();
    private final ConsoleCommandSender console = new ConsoleCommandSender();
    private Map<String, PluginCommand> commands = new HashMap<>();
    private JavaPlugin plugin;

    private Server(File folder) {
        this.folder = folder;
    }

    public PluginManager getPluginManager() { return pluginManager; }
    public BukkitScheduler getScheduler() { return scheduler; }
    public ScoreboardManager getScoreboardManager() { return scoreboards; }
    public ConsoleCommandSender getConsoleSender() { return console; }
    public World getWorld(String name) { return worlds.get(name); }
    public Entity getEntity(UUID id) { return entities.get(id); }

    public Player getPlayer(UUID id) {
        return entities.get(id) instanceof Player p && p.isOnline() ? p : null;
    }

    public OfflinePlayer getOfflinePlayerIfCached(String name) {
        return players.get(name.toLowerCase(Locale.ROOT));
    }

    public List<Player> getOnlinePlayers() {
        List<Player> out = new ArrayList<>();
        for (Player p : players.values()) if (p.isOnline()) out.add(p);
        return out;
    }

    // ---------- host ----------

    /** A server in the folder with one flat world, "world". */
    public static Server start(File folder) {
        Server s = new Server(folder);
        s.worlds.put("world", new World("world"));
        Bukkit.setServer(s);
        return s;
    }

    /** Loads plugin.yml from the classpath, creates its main class and enables it. */
    public JavaPlugin enable() throws ReflectiveOperationException, IOException {
        Map<?, ?> yml;
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("plugin.yml")) {
            if (in == null) throw new IOException("No plugin.yml on the classpath");
            yml = new Yaml().load(in);
        }
        String name = String.valueOf(yml.get("name"));
        commands = new HashMap<>();
        if (yml.get("commands") instanceof Map<?, ?> cmds) {
            for (Map.Entry<?, ?> e : cmds.entrySet()) {
                PluginCommand pc = new PluginCommand(String.valueOf(e.getKey()));
                commands.put(pc.getName(), pc);
                if (e.getValue() instanceof Map<?, ?> m && m.get("aliases") != null) {
                    Object a = m.get("aliases");
                    for (Object alias : a instanceof List<?> l ? l : List.of(a)) commands.put(String.valueOf(alias), pc);
                }
            }
        }
        plugin = (JavaPlugin) Class.forName(String.valueOf(yml.get("main"))).getDeclaredConstructor().newInstance();
        plugin.init(this, name, new File(folder, "plugins/" + name), commands);
        pluginManager.setEnabled(name, true);
        plugin.onEnable();
        return plugin;
    }

    /** Disables the plugin: onDisable, then its handlers, tasks and commands go. */
    public void disable() {
        plugin.onDisable();
        pluginManager.setEnabled(plugin.getName(), false);
        scheduler.cancelTasks();
        commands.clear();
    }

    /** Where players join and respawn: 0.5 64 0.5 in "world". */
    private Location spawn() {
        return new Location(getWorld("world"), 0.5, 64, 0.5);
    }

    /** A player joins, new ones at 0.5 64 0.5 in "world"; one seen before comes back as they left. */
    public Player join(String name) {
        Player p = players.computeIfAbsent(name.toLowerCase(Locale.ROOT), k -> {
            Player n = new Player(name);
            n.teleport(spawn());
            return n;
        });
        p.setOnline(true);
        entities.put(p.getUniqueId(), p);
        return p;
    }

    public void quit(Player p) {
        fire(new PlayerQuitEvent(p));
        p.setOnline(false);
        entities.remove(p.getUniqueId());
    }

    /** Advances n ticks (20 are a second). */
    public void tick(int n) {
        for (int i = 0; i < n; i++) scheduler.tick();
    }

    public <T extends Event> T fire(T event) {
        pluginManager.callEvent(event);
        return event;
    }

    /** Runs a command line such as "hg join" for the sender; false when no command has that name. */
    public boolean dispatch(CommandSender sender, String line) {
        String[] w = line.trim().replaceFirst("^/", "").split("\\s+");
        PluginCommand c = commands.get(w[0].toLowerCase(Locale.ROOT));
        return c != null && c.execute(sender, w[0], Arrays.copyOfRange(w, 1, w.length));
    }

    /** The completions for a partly typed line; "hg arena " completes an empty last word. */
    public List<String> complete(CommandSender sender, String line) {
        String[] w = line.replaceFirst("^/", "").split(" ", -1);
        PluginCommand c = commands.get(w[0].toLowerCase(Locale.ROOT));
        return c == null ? List.of() : c.tabComplete(sender, w[0], Arrays.copyOfRange(w, 1, w.length));
    }

    /** A hit on the victim by the damager (null: no one): the damage event, applied unless cancelled. */
    public void attack(Entity damager, LivingEntity victim, double damage) {
        EntityDamageEvent e = fire(damager == null ? new EntityDamageEvent(victim, EntityDamageEvent.DamageCause.CUSTOM, damage)
                : new EntityDamageByEntityEvent(damager, victim, EntityDamageEvent.DamageCause.ENTITY_ATTACK, damage));
        if (e.isCancelled()) return;
        double hp = victim.getHealth() - e.getFinalDamage();
        if (hp > 0) victim.setHealth(hp);
        else kill(victim);
    }

    /** A death: the death event and its drops; a mob is removed, a player respawns at once. */
    public void kill(LivingEntity v) {
        List<ItemStack> drops = new ArrayList<>();
        if (v instanceof Player p) for (ItemStack it : p.getInventory().getContents()) if (it != null) drops.add(it);
        v.setHealth(0);
        EntityDeathEvent e = fire(v instanceof Player p ? new PlayerDeathEvent(p, drops, Component.text(p.getName() + " died"))
                : new EntityDeathEvent(v, drops));
        for (ItemStack it : e.getDrops()) v.getWorld().dropItemNaturally(v.getLocation(), it);
        if (!(v instanceof Player p)) {
            v.remove();
            return;
        }
        p.getInventory().clear();
        PlayerRespawnEvent r = fire(new PlayerRespawnEvent(p, spawn()));
        p.teleport(r.getRespawnLocation());
        p.setHealth(p.getAttribute(Attribute.MAX_HEALTH).getValue());
    }

    /** The player moves; they end where the event leaves them. */
    public void move(Player p, Location to) {
        PlayerMoveEvent e = fire(new PlayerMoveEvent(p, p.getLocation(), to.clone()));
        if (!e.isCancelled()) p.teleport(e.getTo());
    }

    public boolean breakBlock(Player p, Block b) {
        if (fire(new BlockBreakEvent(b, p)).isCancelled()) return false;
        b.setType(Material.AIR);
        return true;
    }

    public boolean place(Player p, Block b, Material m) {
        BlockState replaced = b.getState();
        if (fire(new BlockPlaceEvent(b, replaced, p)).isCancelled()) return false;
        b.setType(m);
        return true;
    }

    /** The player takes what the container holds, then closes it. */
    public void loot(Player p, Block b) {
        if (!(b.getState() instanceof Container c)) return;
        Inventory inv = c.getInventory();
        for (int i = 0; i < inv.getSize(); i++) {
            ItemStack it = inv.getItem(i);
            if (it != null && p.getInventory().addItem(it)) inv.setItem(i, null);
        }
        fire(new InventoryCloseEvent(inv));
    }
}
