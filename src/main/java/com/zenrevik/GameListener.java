/*
 * Routes Bukkit events to the Game that owns the player, looked up through plugin.gameOf, or the
 * world, through plugin.gameInWorld. Players held by plugin.lobby() have damage, hunger and drops
 * cancelled before any game lookup. Mob and airdrop-inventory handlers scan every game from
 * plugin.games() rather than looking one up. Block handlers first cancel changes to protected
 * blocks or disallowed breaks and places by game players, then pass each surviving change to
 * Game.record. Non-CUSTOM creature spawns in a game world are cancelled, except while
 * plugin.muttSpawning is set.
 */
package com.zenrevik;

import java.util.UUID;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockBurnEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockFadeEvent;
import org.bukkit.event.block.BlockFormEvent;
import org.bukkit.event.block.BlockFromToEvent;
import org.bukkit.event.block.BlockIgniteEvent;
import org.bukkit.event.block.BlockMultiPlaceEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.block.LeavesDecayEvent;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityChangeBlockEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.EntityTargetLivingEntityEvent;
import org.bukkit.event.entity.FoodLevelChangeEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerBucketEmptyEvent;
import org.bukkit.event.player.PlayerBucketFillEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerGameModeChangeEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.world.StructureGrowEvent;

/** Forwards server events to the Game that owns the relevant world/player. */
public final class GameListener implements Listener {

    private final HungerGamesPlugin plugin;

    public GameListener(HungerGamesPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Block events are matched to a game purely by world, regardless of who caused them.
     */
    private Game at(Block b) {
        return plugin.gameInWorld(b.getWorld());
    }

    /* ---- players ---- */

    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        // The lobby leave runs unconditionally, before the game lookup, so a quitting player is
        // removed from both.
        plugin.lobby().leave(e.getPlayer());
        Game g = plugin.gameOf(e.getPlayer().getUniqueId());
        if (g != null) g.leave(e.getPlayer());
    }

    @EventHandler(ignoreCancelled = true)
    public void onMove(PlayerMoveEvent e) {
        // Ignore pure head rotation.
        if (!e.hasChangedPosition()) return;
        Game g = plugin.gameOf(e.getPlayer().getUniqueId());
        if (g != null) g.handleMove(e);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onDamage(EntityDamageEvent e) {
        if (!(e.getEntity() instanceof Player p)) return;
        // Lobby players take no damage at all; only game players reach handleDamage.
        if (plugin.lobby().has(p.getUniqueId())) {
            e.setCancelled(true);
            return;
        }
        Game g = plugin.gameOf(p.getUniqueId());
        if (g != null) g.handleDamage(e, p);
    }

    /**
     * Not ignoreCancelled, so the game sees every death of its players.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onPlayerDeath(PlayerDeathEvent e) {
        Game g = plugin.gameOf(e.getEntity().getUniqueId());
        if (g != null) g.handleVanillaDeath(e);
    }

    @EventHandler
    public void onRespawn(PlayerRespawnEvent e) {
        Game g = plugin.gameOf(e.getPlayer().getUniqueId());
        if (g != null) g.handleRespawn(e);
    }

    @EventHandler(ignoreCancelled = true)
    public void onFood(FoodLevelChangeEvent e) {
        if (!(e.getEntity() instanceof Player p)) return;
        if (plugin.lobby().has(p.getUniqueId())) { e.setCancelled(true); return; }
        Game g = plugin.gameOf(p.getUniqueId());
        if (g == null) return;
        // Hunger changes only while the game is RUNNING; players outside any game are left alone.
        if (g.state() != Game.State.RUNNING) e.setCancelled(true);
    }

    @EventHandler(ignoreCancelled = true)
    public void onDrop(PlayerDropItemEvent e) {
        if (plugin.lobby().has(e.getPlayer().getUniqueId())) { e.setCancelled(true); return; }
        Game g = plugin.gameOf(e.getPlayer().getUniqueId());
        if (g == null) return;
        // Drops are blocked before the game runs, during FREEZE and for spectators at any time.
        if (g.state() == Game.State.WAITING || g.state() == Game.State.LOBBY_COUNTDOWN
                || g.state() == Game.State.FREEZE || g.isSpectator(e.getPlayer().getUniqueId()))
            e.setCancelled(true);
    }

    // Not ignoreCancelled: clicks in the air arrive cancelled, and their item use must still be
    // blocked.
    @EventHandler
    public void onInteract(PlayerInteractEvent e) {
        UUID id = e.getPlayer().getUniqueId();
        Game g = plugin.gameOf(id);
        if (g == null) return;
        // Frozen players and spectators can use nothing, including air clicks.
        if (g.state() == Game.State.FREEZE || g.isSpectator(id)) {
            e.setCancelled(true);
            return;
        }
        Block b = e.getClickedBlock();
        if (b != null && e.getAction() == Action.RIGHT_CLICK_BLOCK
                && b.getType() == Material.BEACON) {
            e.setCancelled(true);  // beacons cannot be opened in a game
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onGameMode(PlayerGameModeChangeEvent e) {
        // HIGHEST priority gives this check the last say among normal listeners; a null lock
        // leaves the change alone, otherwise only a switch to the locked mode is allowed.
        GameMode locked = plugin.lockedMode(e.getPlayer().getUniqueId());
        if (locked != null && e.getNewGameMode() != locked) e.setCancelled(true);
    }

    /* ---- horde mobs and mutts ---- */

    @EventHandler(ignoreCancelled = true)
    public void onTarget(EntityTargetLivingEntityEvent e) {
        // The first game claiming the entity decides and the loop stops, so other games are never
        // asked.
        for (Game g : plugin.games()) {
            if (g.isHordeMob(e.getEntity())) {
                // A null target means the mob is dropping its target; that is cancelled too, as is
                // any target the game rejects.
                if (e.getTarget() == null || !g.hordeMayTarget(e.getTarget())) e.setCancelled(true);
                return;
            }
            if (g.isMutt(e.getEntity())) {
                if (e.getTarget() == null || !g.muttMayTarget(e.getEntity(), e.getTarget())) e.setCancelled(true);
                return;
            }
        }
    }

    @EventHandler
    public void onEntityDeath(EntityDeathEvent e) {
        // Not ignoreCancelled, so every death of a horde mob or mutt is reported to its game.
        for (Game g : plugin.games()) {
            if (g.isHordeMob(e.getEntity())) { g.handleHordeDeath(e); return; }
            if (g.isMutt(e.getEntity())) { g.handleMuttDeath(e); return; }
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onMuttSpawn(CreatureSpawnEvent e) {
        // While the plugin spawns mutts, other listeners may not cancel the spawn.
        if (plugin.muttSpawning && e.isCancelled()) e.setCancelled(false);
    }

    @EventHandler(ignoreCancelled = true)
    public void onSpawn(CreatureSpawnEvent e) {
        Game g = plugin.gameInWorld(e.getLocation().getWorld());
        if (g == null) return;
        // In a game world only CUSTOM spawns pass here.
        if (e.getSpawnReason() != CreatureSpawnEvent.SpawnReason.CUSTOM) e.setCancelled(true);
    }

    /* ---- airdrop chests ---- */

    @EventHandler
    public void onInvClick(InventoryClickEvent e) {
        // No filtering is done here, so every game's checkAirdrop sees every click, drag and close
        // on the server.
        for (Game g : plugin.games()) g.checkAirdrop(e.getInventory());
    }

    @EventHandler
    public void onInvDrag(InventoryDragEvent e) {
        for (Game g : plugin.games()) g.checkAirdrop(e.getInventory());
    }

    @EventHandler
    public void onInvClose(InventoryCloseEvent e) {
        for (Game g : plugin.games()) g.checkAirdrop(e.getInventory());
    }

    /* ---- world protection and block change recording ---- */

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBreak(BlockBreakEvent e) {
        Game g = at(e.getBlock());
        if (g == null) return;
        // Protection applies to anyone breaking in the game's world, including players not in the
        // game.
        if (g.isProtected(e.getBlock())) { e.setCancelled(true); return; }
        // The allowBreak gate applies only to players in this game; others, once past protection,
        // are just recorded.
        if (plugin.gameOf(e.getPlayer().getUniqueId()) == g && !g.allowBreak()) {
            e.setCancelled(true);
            return;
        }
        // Recorded before the break takes effect, so the block still stands when record sees it.
        g.record(e.getBlock(), true);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent e) {
        Game g = at(e.getBlock());
        if (g == null) return;
        // Placing has no protection check, only the allowPlace gate for this game's players.
        if (plugin.gameOf(e.getPlayer().getUniqueId()) == g && !g.allowPlace()) {
            e.setCancelled(true);
            return;
        }
        if (e instanceof BlockMultiPlaceEvent m) {
            // A multi-block placement replaces several blocks, so each replaced state is recorded;
            // otherwise the single state from before placement is.
            for (BlockState s : m.getReplacedBlockStates()) g.record(s);
        } else {
            g.record(e.getBlockReplacedState());
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onEntityExplode(EntityExplodeEvent e) {
        // Matched by the explosion's world; protected blocks are removed from the list so they
        // survive, and the rest are recorded before they are destroyed.
        Game g = plugin.gameInWorld(e.getLocation().getWorld());
        if (g == null) return;
        e.blockList().removeIf(g::isProtected);
        for (Block b : e.blockList()) g.record(b, true);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBlockExplode(BlockExplodeEvent e) {
        Game g = at(e.getBlock());
        if (g == null) return;
        // Same treatment as entity explosions, matched by the exploding block's world.
        e.blockList().removeIf(g::isProtected);
        for (Block b : e.blockList()) g.record(b, true);
    }

    @EventHandler(ignoreCancelled = true)
    public void onFlow(BlockFromToEvent e) {
        Game g = at(e.getBlock());
        // Records the destination block, which the liquid is about to fill.
        if (g != null) g.record(e.getToBlock(), false);
    }

    @EventHandler(ignoreCancelled = true)
    public void onForm(BlockFormEvent e) {
        Game g = at(e.getBlock());
        // Form, fade, ignite, decay and entity changes record the affected block with false.
        if (g != null) g.record(e.getBlock(), false);
    }

    @EventHandler(ignoreCancelled = true)
    public void onFade(BlockFadeEvent e) {
        Game g = at(e.getBlock());
        if (g != null) g.record(e.getBlock(), false);
    }

    @EventHandler(ignoreCancelled = true)
    public void onBurn(BlockBurnEvent e) {
        Game g = at(e.getBlock());
        if (g == null) return;
        // Protected blocks never burn; others are recorded before fire removes them.
        if (g.isProtected(e.getBlock())) { e.setCancelled(true); return; }
        g.record(e.getBlock(), true);
    }

    @EventHandler(ignoreCancelled = true)
    public void onIgnite(BlockIgniteEvent e) {
        Game g = at(e.getBlock());
        if (g != null) g.record(e.getBlock(), false);
    }

    @EventHandler(ignoreCancelled = true)
    public void onLeaves(LeavesDecayEvent e) {
        Game g = at(e.getBlock());
        if (g != null) g.record(e.getBlock(), false);
    }

    @EventHandler(ignoreCancelled = true)
    public void onEntityChange(EntityChangeBlockEvent e) {
        Game g = at(e.getBlock());
        if (g != null) g.record(e.getBlock(), false);
    }

    @EventHandler(ignoreCancelled = true)
    public void onGrow(StructureGrowEvent e) {
        // Growth is matched by the event's world. The event's states hold the new blocks, so the
        // block still standing at each place the structure will set is recorded.
        Game g = plugin.gameInWorld(e.getLocation().getWorld());
        if (g == null) return;
        // Each entry's getBlock() is the world block currently at that place, not the new state.
        for (BlockState s : e.getBlocks()) g.record(s.getBlock(), false);
    }

    @EventHandler(ignoreCancelled = true)
    public void onBucketEmpty(PlayerBucketEmptyEvent e) {
        Game g = at(e.getBlock());
        // Bucket use records the clicked-relative block given by the event.
        if (g != null) g.record(e.getBlock(), false);
    }

    @EventHandler(ignoreCancelled = true)
    public void onBucketFill(PlayerBucketFillEvent e) {
        Game g = at(e.getBlock());
        if (g != null) g.record(e.getBlock(), false);
    }
}
