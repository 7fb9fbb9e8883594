/*
 * Tags dropped item entities with the id of the tracked record whose vehicle spilled them, and
 * writes pickups of tagged items to that record's audit log. VehicleTrackListener calls
 * registerPendingDrops with where the vehicle broke and how many of each item key it held; item
 * spawns nearby within a short window are matched against those counts and tagged through
 * persistent data. Merges spread the tag and the dropper data across stacks, so neither is lost
 * when stacks combine. Player drops are stamped with the dropper, which actorFromDroppedItem uses
 * to name the actor for hopper pickups. The pending map is shared by registration and spawn
 * handling and is pruned by age and size.
 */
package org.dalvenor.antiboats.listener;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.ItemMergeEvent;
import org.bukkit.event.entity.ItemSpawnEvent;
import org.bukkit.event.inventory.InventoryPickupItemEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;
import org.dalvenor.antiboats.service.TrackerService;
import org.dalvenor.antiboats.util.ItemCodec;

public final class DropPickupListener implements Listener {
    private final JavaPlugin plugin;
    private final TrackerService tracker;

    private final NamespacedKey keyRecordId;
    private final NamespacedKey keyDropperUuid;
    private final NamespacedKey keyDropperName;

    /**
     * One broken vehicle awaiting its drops; expected holds a remaining count per item key,
     * lowered in place as matching items spawn.
     */
    private static final class Pending {
        final Location where;
        final long timeMs;
        final Map<String, Integer> expected;

        Pending(Location where, long timeMs, Map<String, Integer> expected) {
            // Cloned so later changes to the caller's Location do not move the match point.
            this.where = where.clone();
            this.timeMs = timeMs;
            this.expected = expected;
        }
    }

    /**
     * Keyed by record id, so a second registration for the same record replaces the first.
     */
    private final Map<Long, Pending> pending = new ConcurrentHashMap<>();
    /**
     * Drops must spawn within 1500 ms and 3 blocks of the registered point to be matched.
     */
    private final long matchWindowMs = 1500;
    private final double matchRadius = 3.0;
    /**
     * Upper bound on pending records, enforced by trimPending.
     */
    private final int maxPendingRecords = 1024;

    public DropPickupListener(JavaPlugin plugin, TrackerService tracker) {
        this.plugin = plugin;
        this.tracker = tracker;
        this.keyRecordId = new NamespacedKey(plugin, "antiboats_record_id");
        this.keyDropperUuid = new NamespacedKey(plugin, "antiboats_dropper_uuid");
        this.keyDropperName = new NamespacedKey(plugin, "antiboats_dropper_name");
    }

    public void registerPendingDrops(long recordId, Location where, Map<String, Integer> expectedKeyAmounts) {
        if (where == null || where.getWorld() == null) return;
        if (expectedKeyAmounts == null || expectedKeyAmounts.isEmpty()) return;
        // The counts are copied because onItemSpawn decrements them; the caller's map is left
        // untouched.
        pending.put(recordId, new Pending(where, System.currentTimeMillis(), new HashMap<>(expectedKeyAmounts)));
        trimPending();
    }

    @EventHandler(ignoreCancelled = true)
    public void onItemSpawn(ItemSpawnEvent e) {
        // Checked first so ordinary item spawns skip the cleanup and the loop.
        if (pending.isEmpty()) return;
        Item item = e.getEntity();
        Location loc = item.getLocation();
        // Entries older than 5000 ms are dropped here; those between 1500 and 5000 ms stay but
        // fail the window test below.
        cleanupOld();

        for (Map.Entry<Long, Pending> en : pending.entrySet()) {
            long recordId = en.getKey();
            Pending pd = en.getValue();
            if (!sameWorld(pd.where, loc)) continue;
            if (System.currentTimeMillis() - pd.timeMs > matchWindowMs) continue;
            // Squared distances avoid a root: radius 3 gives 9, and an item 2 blocks east and 2
            // north is at 8, so it matches.
            if (pd.where.distanceSquared(loc) > (matchRadius * matchRadius)) continue;

            String key = ItemCodec.itemKey(item.getItemStack());
            Integer left = pd.expected.get(key);
            // A key this record does not expect, or whose count is used up, moves on to the next
            // pending record.
            if (left == null || left <= 0) continue;

            PersistentDataContainer pdc = item.getPersistentDataContainer();
            pdc.set(keyRecordId, PersistentDataType.LONG, recordId);
            // Worked example: 64 expected, a stack of 40 leaves 24; a later stack of 30 is still
            // tagged because 24 was left, and the count clamps to 0 rather than going negative.
            pd.expected.put(key, Math.max(0, left - item.getItemStack().getAmount()));
            // A stack is tagged to the first matching record only; with overlapping records the
            // ConcurrentHashMap iteration order decides which.
            return;
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onMerge(ItemMergeEvent e) {
        Item src = e.getEntity();
        Item target = e.getTarget();
        Long rid = getRecordId(src);
        Long targetRid = getRecordId(target);
        // The source's id wins; if the source is untagged the target's is used, and both stacks
        // end up carrying the same id.
        if (rid == null) rid = targetRid;
        if (rid != null) {
            src.getPersistentDataContainer().set(keyRecordId, PersistentDataType.LONG, rid);
            target.getPersistentDataContainer().set(keyRecordId, PersistentDataType.LONG, rid);
        }
        // Called both ways, each copy happening only where the receiving stack has no dropper yet.
        copyDropperIfMissing(src, target);
        copyDropperIfMissing(target, src);
    }

    @EventHandler(ignoreCancelled = true)
    public void onPlayerPickup(EntityPickupItemEvent e) {
        // Pickups by non-player entities are not logged here.
        if (!(e.getEntity() instanceof Player p)) return;
        Item item = e.getItem();
        Long rid = getRecordId(item);
        // appendAuditLines leaves the audit switch to its callers.
        if (rid == null || !tracker.isAuditEnabled()) return;
        // The amount is that of the item entity's stack at the time of the event.
        String line = "+PICKUP " + item.getItemStack().getType().name() + " x" + item.getItemStack().getAmount();
        tracker.appendAuditLines(rid, new TrackerService.AuditActor(TrackerService.AuditSource.PLAYER, p.getUniqueId(), p.getName()), List.of(line));
    }

    @EventHandler(ignoreCancelled = true)
    public void onHopperPickup(InventoryPickupItemEvent e) {
        Item item = e.getItem();
        Long rid = getRecordId(item);
        // appendAuditLines leaves the audit switch to its callers.
        if (rid == null || !tracker.isAuditEnabled()) return;
        String line = "+PICKUP " + item.getItemStack().getType().name() + " x" + item.getItemStack().getAmount();
        // A hopper pickup is credited to the player who dropped the item when dropper data is
        // present, else to a HOPPER actor.
        tracker.appendAuditLines(rid, actorFromDroppedItem(item, new TrackerService.AuditActor(TrackerService.AuditSource.HOPPER, null, "HOPPER")), List.of(line));
    }

    public TrackerService.AuditActor actorFromDroppedItem(Item item, TrackerService.AuditActor fallback) {
        if (item == null) return fallback;
        PersistentDataContainer pdc = item.getPersistentDataContainer();
        String uuidRaw = pdc.get(keyDropperUuid, PersistentDataType.STRING);
        String name = pdc.get(keyDropperName, PersistentDataType.STRING);
        // Both values must be present; a malformed UUID string also falls back, through the catch
        // below.
        if (uuidRaw == null || name == null) return fallback;
        try {
            return new TrackerService.AuditActor(TrackerService.AuditSource.PLAYER, UUID.fromString(uuidRaw), name);
        } catch (IllegalArgumentException ignored) {
            return fallback;
        }
    }

    private Long getRecordId(Item item) {
        if (item == null) return null;
        PersistentDataContainer pdc = item.getPersistentDataContainer();
        if (!pdc.has(keyRecordId, PersistentDataType.LONG)) return null;
        return pdc.get(keyRecordId, PersistentDataType.LONG);
    }

    private void copyDropperIfMissing(Item from, Item to) {
        PersistentDataContainer toPdc = to.getPersistentDataContainer();
        // Only the UUID key is tested; the name is copied alongside it.
        if (toPdc.has(keyDropperUuid, PersistentDataType.STRING)) return;
        PersistentDataContainer fromPdc = from.getPersistentDataContainer();
        String uuid = fromPdc.get(keyDropperUuid, PersistentDataType.STRING);
        String name = fromPdc.get(keyDropperName, PersistentDataType.STRING);
        if (uuid == null || name == null) return;
        toPdc.set(keyDropperUuid, PersistentDataType.STRING, uuid);
        toPdc.set(keyDropperName, PersistentDataType.STRING, name);
    }

    private boolean sameWorld(Location a, Location b) {
        // Worlds are compared by UID and any null location or world counts as different.
        return a != null && b != null && a.getWorld() != null && b.getWorld() != null && a.getWorld().getUID().equals(b.getWorld().getUID());
    }

    private void cleanupOld() {
        long now = System.currentTimeMillis();
        // 5000 ms is the hard age limit; matching itself uses the shorter matchWindowMs.
        pending.entrySet().removeIf(e -> (now - e.getValue().timeMs) > 5000);
    }

    @EventHandler(ignoreCancelled = true)
    public void onPlayerDrop(PlayerDropItemEvent e) {
        // Every player drop is stamped, whether or not it came from a tracked vehicle.
        PersistentDataContainer pdc = e.getItemDrop().getPersistentDataContainer();
        pdc.set(keyDropperUuid, PersistentDataType.STRING, e.getPlayer().getUniqueId().toString());
        pdc.set(keyDropperName, PersistentDataType.STRING, e.getPlayer().getName());
    }

    private void trimPending() {
        cleanupOld();
        // The size limit applies after age-based removal.
        if (pending.size() <= maxPendingRecords) return;
        List<Map.Entry<Long, Pending>> oldest = new ArrayList<>(pending.entrySet());
        // Sorted oldest first and exactly the excess is removed: 1030 entries drop the 6 oldest.
        oldest.sort(Comparator.comparingLong(e -> e.getValue().timeMs));
        int removeCount = pending.size() - maxPendingRecords;
        for (int i = 0; i < removeCount; i++) {
            pending.remove(oldest.get(i).getKey());
        }
    }
}
