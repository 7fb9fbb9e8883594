/*
 * Feeds vehicle lifecycle events into the tracker: creation registers the vehicle with an owner
 * taken from a matching recent placement, movement refreshes it, and destruction snapshots its
 * contents, hands the expected drops to DropPickupListener and then marks the record destroyed.
 * Only vehicles that VehicleTypes maps to a type are handled.
 */
package org.dalvenor.antiboats.listener;

import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.vehicle.VehicleCreateEvent;
import org.bukkit.event.vehicle.VehicleDestroyEvent;
import org.bukkit.event.vehicle.VehicleMoveEvent;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.java.JavaPlugin;
import org.dalvenor.antiboats.model.TrackedRecord;
import org.dalvenor.antiboats.service.TrackerService;
import org.dalvenor.antiboats.util.ItemCodec;
import org.dalvenor.antiboats.util.VehicleTypes;

public final class VehicleTrackListener implements Listener {
    private final JavaPlugin plugin;
    private final TrackerService tracker;
    private final PlacementListener placement;
    private final DropPickupListener dropPickup;

    public VehicleTrackListener(JavaPlugin plugin, TrackerService tracker, PlacementListener placement, DropPickupListener dropPickup) {
        this.plugin = plugin;
        this.tracker = tracker;
        this.placement = placement;
        this.dropPickup = dropPickup;
    }

    @EventHandler(ignoreCancelled = true)
    public void onCreate(VehicleCreateEvent e) {
        Entity ent = e.getVehicle();
        String type = VehicleTypes.typeOf(ent);
        if (type == null) return;
        // Creation also needs the tracker to track the type; move and destroy only need a
        // recognised type.
        if (!tracker.isTrackedType(type)) return;

        Location l = ent.getLocation();
        // Placements store real world names, so a vehicle in the "unknown" world finds no
        // placement and gets no owner.
        String world = l.getWorld() == null ? "unknown" : l.getWorld().getName();
        // A match is removed from PlacementListener by this call, so it cannot attribute another
        // vehicle.
        var pend = placement.consumeAnyMatch(world, l.getBlockX(), l.getBlockY(), l.getBlockZ(), type);
        if (pend != null) {
            tracker.upsert(ent, type, pend.playerUuid(), pend.playerName());
        } else {
            tracker.upsert(ent, type, null, null);
        }

        if (tracker.isInventoryEnabled() && ent instanceof InventoryHolder holder) {
            // The inventory snapshot for a new vehicle is deferred to a later tick through the
            // scheduler rather than taken inside the event.
            Bukkit.getScheduler().runTask(plugin, () -> tracker.ensureAndSnapshot(holder, ent, type));
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onMove(VehicleMoveEvent e) {
        Entity ent = e.getVehicle();
        String type = VehicleTypes.typeOf(ent);
        if (type == null) return;
        tracker.touchMove(ent);
    }

    @EventHandler(ignoreCancelled = true)
    public void onDestroy(VehicleDestroyEvent e) {
        Entity ent = e.getVehicle();
        String type = VehicleTypes.typeOf(ent);
        if (type == null) return;
        if (tracker.isInventoryEnabled() && ent instanceof InventoryHolder holder) {
            // Snapshot taken now, before the record is read back, so the expected drops reflect
            // the contents at break time.
            tracker.ensureAndSnapshot(holder, ent, type);
            TrackedRecord rec = tracker.getByEntity(ent.getUniqueId());
            if (rec != null && rec.inventoryEntries != null && !rec.inventoryEntries.isEmpty()) {
                Map<String, Integer> expected = ItemCodec.aggregateFromEntries(rec.inventoryEntries);
                // Registered before the items spawn, so onItemSpawn can tag them with this
                // record's id.
                dropPickup.registerPendingDrops(rec.id, ent.getLocation(), expected);
            }
        }
        // Marked destroyed last, after the drops are registered, with the event's attacker passed
        // along.
        tracker.markDestroyed(ent, e.getAttacker());
    }
}
