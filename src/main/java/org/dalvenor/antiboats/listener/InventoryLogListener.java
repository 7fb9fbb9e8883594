package org.dalvenor.antiboats.listener;

import org.bukkit.Bukkit;
import org.bukkit.entity.Entity;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryMoveItemEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.inventory.InventoryPickupItemEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.plugin.java.JavaPlugin;
import org.dalvenor.antiboats.service.TrackerService;
import org.dalvenor.antiboats.util.VehicleTypes;

/**
 * Snapshots a tracked vehicle's inventory whenever a player, hopper or item pickup changes it, and
 * audits the difference under that actor.
 */
public final class InventoryLogListener implements Listener {
    private static final TrackerService.AuditActor UNKNOWN =
            new TrackerService.AuditActor(TrackerService.AuditSource.UNKNOWN, null, null);
    private static final TrackerService.AuditActor HOPPER =
            new TrackerService.AuditActor(TrackerService.AuditSource.HOPPER, null, "HOPPER");

    private final JavaPlugin plugin;
    private final TrackerService tracker;
    private final DropPickupListener drops;

    public InventoryLogListener(JavaPlugin plugin, TrackerService tracker, DropPickupListener drops) {
        this.plugin = plugin;
        this.tracker = tracker;
        this.drops = drops;
    }

    @EventHandler(ignoreCancelled = true)
    public void onOpen(InventoryOpenEvent e) {
        if (!tracker.isInventoryEnabled()) return;
        Entity ent = trackedVehicle(e.getInventory());
        if (ent == null) return;
        // Baseline, so changes made before this player opened it are not put on them.
        tracker.updateInventoryWithAudit(ent, e.getInventory(), UNKNOWN);
    }

    @EventHandler(ignoreCancelled = true)
    public void onClose(InventoryCloseEvent e) {
        if (!tracker.isInventoryEnabled()) return;
        Entity ent = trackedVehicle(e.getInventory());
        if (ent == null) return;
        HumanEntity p = e.getPlayer();
        tracker.updateInventoryWithAudit(ent, e.getInventory(),
                new TrackerService.AuditActor(TrackerService.AuditSource.PLAYER, p.getUniqueId(), p.getName()));
    }

    @EventHandler(ignoreCancelled = true)
    public void onHopperMove(InventoryMoveItemEvent e) {
        if (!tracker.isInventoryEnabled()) return;
        // The event fires before the move, so both sides are snapshotted on the next tick.
        snapshotNextTick(e.getSource(), HOPPER);
        snapshotNextTick(e.getDestination(), HOPPER);
    }

    @EventHandler(ignoreCancelled = true)
    public void onHopperPickup(InventoryPickupItemEvent e) {
        if (!tracker.isInventoryEnabled()) return;
        // The actor is read now, while the item entity still exists.
        snapshotNextTick(e.getInventory(), drops.actorFromDroppedItem(e.getItem(), HOPPER));
    }

    private void snapshotNextTick(Inventory inv, TrackerService.AuditActor actor) {
        Entity ent = trackedVehicle(inv);
        if (ent == null) return;
        Bukkit.getScheduler().runTask(plugin, () -> tracker.updateInventoryWithAudit(ent, inv, actor));
    }

    /**
     * The vehicle owning the inventory, or null for blocks, untracked entities and other types.
     */
    private Entity trackedVehicle(Inventory inv) {
        if (inv == null) return null;
        if (!(inv.getHolder() instanceof Entity ent)) return null;
        if (VehicleTypes.typeOf(ent) == null) return null;
        if (tracker.getByEntity(ent.getUniqueId()) == null) return null;
        return ent;
    }
}
