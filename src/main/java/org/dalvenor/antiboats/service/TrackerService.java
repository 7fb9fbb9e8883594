/*
 * Keeps an in-memory registry of tracked vehicle entities (chest boats, storage minecarts and
 * hopper minecarts, each switchable in config), indexed both by entity UUID and by a sequential
 * numeric id, holding position, placer, destruction details, inventory snapshots and a capped
 * audit trail. Callers feed it through upsert, touchMove, markDestroyed and the inventory methods,
 * and each change puts the record's id in a dirty set while deletions go to a removed set. A store
 * claims those sets with beginSave, writes the copied records it receives, and calls rollbackSave
 * on failure so the claimed ids are pending again. Mutating methods are synchronized on the
 * service, while the concurrent maps let getByEntity, getById and getLastId read without the lock.
 */
package org.dalvenor.antiboats.service;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicLong;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.java.JavaPlugin;
import org.dalvenor.antiboats.model.TrackedRecord;
import org.dalvenor.antiboats.util.ItemCodec;

public final class TrackerService {
    private final JavaPlugin plugin;

    public enum AuditSource {PLAYER, HOPPER, UNKNOWN}

    /**
     * Describes who caused an inventory change; uuid and name may be null and are then left out of
     * the audit entry, and a null actor is recorded as UNKNOWN.
     */
    public record AuditActor(AuditSource source, UUID uuid, String name) {
    }

    /**
     * Primary store of records, keyed by entity UUID.
     */
    private final Map<UUID, TrackedRecord> byEntity = new ConcurrentHashMap<>();
    /**
     * Skip-list map, so iterating its values yields records in ascending id order for listSorted
     * and the suggestion helpers.
     */
    private final Map<Long, UUID> byId = new ConcurrentSkipListMap<>();

    /**
     * Highest id issued or imported; setLastId only raises it, so ids are never handed out twice.
     */
    private final AtomicLong lastId = new AtomicLong(0);

    /**
     * Ids whose records changed since the last claimed save.
     */
    private final Set<Long> dirtyIds = ConcurrentHashMap.newKeySet();
    /**
     * Ids deleted since the last claimed save; removeById takes an id out of dirtyIds when adding
     * it here.
     */
    private final Set<Long> removedIds = ConcurrentHashMap.newKeySet();

    private volatile boolean trackChestBoats;
    private volatile boolean trackStorageMinecarts;
    private volatile boolean trackHopperMinecarts;
    private volatile boolean inventoryEnabled;
    private volatile boolean auditEnabled;
    private volatile int auditMaxEntries;

    public TrackerService(JavaPlugin plugin) {
        this.plugin = plugin;
        reloadFromConfig();
    }

    public void reloadFromConfig() {
        trackChestBoats = plugin.getConfig().getBoolean("track.chest-boats", true);
        trackStorageMinecarts = plugin.getConfig().getBoolean("track.storage-minecarts", true);
        trackHopperMinecarts = plugin.getConfig().getBoolean("track.hopper-minecarts", true);
        inventoryEnabled = plugin.getConfig().getBoolean("inventory-log.enabled", true);
        // The nested "inventory-log.audit-enabled.enabled" key wins; if absent, the flat boolean
        // "inventory-log.audit-enabled" is used, and then true.
        auditEnabled = plugin.getConfig().getBoolean("inventory-log.audit-enabled.enabled",
                plugin.getConfig().getBoolean("inventory-log.audit-enabled", true));
        // Clamped to 10..5000: a configured 3 becomes 10, 9000 becomes 5000, and a missing value
        // gives 200.
        auditMaxEntries = Math.min(5000, Math.max(10, plugin.getConfig().getInt("inventory-log.audit-max-entries", 200)));
    }

    /**
     * The type string must match exactly and its toggle must be on; any other string returns
     * false, so upsert ignores it.
     */
    public boolean isTrackedType(String type) {
        return ("ChestBoat".equals(type) && trackChestBoats)
                || ("StorageMinecart".equals(type) && trackStorageMinecarts)
                || ("HopperMinecart".equals(type) && trackHopperMinecarts);
    }

    public boolean isInventoryEnabled() {
        return inventoryEnabled;
    }

    /**
     * Auditing counts as enabled only while inventory logging is also on.
     */
    public boolean isAuditEnabled() {
        return inventoryEnabled && auditEnabled;
    }

    public long getLastId() {
        return lastId.get();
    }

    /**
     * Monotonic: with lastId at 12, setLastId(7) leaves 12 and setLastId(20) gives 20.
     */
    public synchronized void setLastId(long value) {
        lastId.set(Math.max(lastId.get(), value));
    }

    private synchronized long nextId() {
        return lastId.incrementAndGet();
    }

    public boolean isDirty() {
        return !dirtyIds.isEmpty() || !removedIds.isEmpty();
    }

    public synchronized void clearDirty() {
        dirtyIds.clear();
        removedIds.clear();
    }

    private void markDirty(long id) {
        dirtyIds.add(id);
    }

    /**
     * Loaded records are not marked dirty, so importing does not by itself trigger a save; an
     * entry without an entity UUID is dropped.
     */
    public synchronized void importRecord(TrackedRecord r) {
        if (r == null || r.entityUuid == null) return;
        byEntity.put(r.entityUuid, r);
        byId.put(r.id, r.entityUuid);
        setLastId(r.id);
    }

    public TrackedRecord getByEntity(UUID entityUuid) {
        if (entityUuid == null) return null;
        return byEntity.get(entityUuid);
    }

    /**
     * Creates a record the first time an entity is seen and refreshes type, location and lastSeen
     * on every call; placer fields are overwritten only by non-null values, so a later call with
     * nulls keeps the original placer.
     */
    public synchronized void upsert(Entity entity, String type, UUID placerUuid, String placerName) {
        if (entity == null || type == null) return;
        if (!isTrackedType(type)) return;
        Location l = entity.getLocation();
        long now = System.currentTimeMillis();

        // An id is allocated only when the entity has no record yet.
        TrackedRecord r = byEntity.computeIfAbsent(entity.getUniqueId(), u -> {
            TrackedRecord nr = new TrackedRecord();
            nr.id = nextId();
            nr.entityUuid = u;
            nr.type = type;
            nr.firstSeenMillis = now;
            nr.destroyed = false;
            return nr;
        });

        r.type = type;
        r.world = l.getWorld() == null ? "unknown" : l.getWorld().getName();
        r.x = l.getBlockX();
        r.y = l.getBlockY();
        r.z = l.getBlockZ();
        r.lastSeenMillis = now;

        if (placerUuid != null) r.placerUuid = placerUuid;
        if (placerName != null) r.placerName = placerName;

        // Re-put keeps the id index pointing at this entity's UUID.
        byId.put(r.id, r.entityUuid);
        markDirty(r.id);
    }

    /**
     * Marks dirty only when the block coordinates or world change, so motion within one block
     * causes no save work; destroyed, unknown or world-less entities are ignored.
     */
    public synchronized void touchMove(Entity entity) {
        if (entity == null) return;
        TrackedRecord r = byEntity.get(entity.getUniqueId());
        if (r == null || r.destroyed) return;

        Location l = entity.getLocation();
        if (l.getWorld() == null) return;

        int nx = l.getBlockX(), ny = l.getBlockY(), nz = l.getBlockZ();
        String nw = l.getWorld().getName();

        if (nx == r.x && ny == r.y && nz == r.z && nw.equals(r.world)) return;

        r.world = nw;
        r.x = nx;
        r.y = ny;
        r.z = nz;
        r.lastSeenMillis = System.currentTimeMillis();
        markDirty(r.id);
    }

    /**
     * Only the first call for a record takes effect; destroyer fields are set only when the
     * attacker is a Player.
     */
    public synchronized void markDestroyed(Entity vehicle, Entity attacker) {
        if (vehicle == null) return;
        TrackedRecord r = byEntity.get(vehicle.getUniqueId());
        if (r == null || r.destroyed) return;

        r.destroyed = true;
        r.destroyedMillis = System.currentTimeMillis();
        r.lastSeenMillis = r.destroyedMillis;

        if (attacker instanceof Player p) {
            r.destroyerUuid = p.getUniqueId();
            r.destroyerName = p.getName();
        }
        markDirty(r.id);
    }

    /**
     * Diffs the stored slot entries against the live inventory, with 40 passed as the limit
     * argument, then hashes the newly encoded contents to decide whether the stored snapshot is
     * replaced.
     */
    public synchronized void updateInventoryWithAudit(Entity entity, Inventory inv, AuditActor actor) {
        if (!inventoryEnabled) return;
        if (entity == null || inv == null) return;

        TrackedRecord r = byEntity.get(entity.getUniqueId());
        if (r == null || r.destroyed) return;

        var beforeSlots = ItemCodec.itemsBySlotFromEntries(r.inventoryEntries);
        var afterSlots = ItemCodec.itemsBySlotFromInventory(inv);
        List<String> changes = ItemCodec.humanSlotDeltaLines(beforeSlots, afterSlots, 40);

        List<Map<String, Object>> entries = ItemCodec.encodeInventory(inv);
        String hash = ItemCodec.hashEntries(entries);

        // No stored hash means no baseline: the contents are stored, but no audit entry is
        // written, so the initial contents are not logged as changes.
        boolean firstSnapshot = r.inventoryHash == null;
        boolean invChanged = firstSnapshot || !hash.equals(r.inventoryHash);
        if (invChanged) {
            r.inventoryEntries = entries;
            r.inventoryHash = hash;
            r.lastContentSeenMillis = System.currentTimeMillis();
        }

        if (!firstSnapshot && isAuditEnabled() && !changes.isEmpty()) {
            appendAuditLines(r, actor, changes);
        }

        // Dirty when contents changed or when an audit entry was appended under the same condition
        // as above.
        if (invChanged || (!firstSnapshot && !changes.isEmpty() && isAuditEnabled())) {
            markDirty(r.id);
        }
    }

    /**
     * Appends one entry (time, source, optional actor uuid and name, change lines) and trims the
     * oldest so at most auditMaxEntries remain; with a limit of 200 and 203 entries, the first 3
     * are cleared.
     */
    private void appendAuditLines(TrackedRecord r, AuditActor actor, List<String> changes) {
        if (r.audit == null) r.audit = new ArrayList<>();
        if (changes.isEmpty()) return;

        Map<String, Object> entry = new LinkedHashMap<>();
        entry.put("time", System.currentTimeMillis());
        entry.put("source", actor == null ? AuditSource.UNKNOWN.name() : actor.source().name());
        if (actor != null && actor.uuid() != null) entry.put("actorUuid", actor.uuid().toString());
        if (actor != null && actor.name() != null) entry.put("actorName", actor.name());
        entry.put("changes", changes);

        r.audit.add(entry);

        if (r.audit.size() > auditMaxEntries) {
            int remove = r.audit.size() - auditMaxEntries;
            r.audit.subList(0, remove).clear();
        }
    }

    /**
     * Looks the record up by id and does nothing for an unknown id or empty changes; it does not
     * check isAuditEnabled itself.
     */
    public synchronized void appendAuditLines(long recordId, AuditActor actor, List<String> changes) {
        TrackedRecord r = getById(recordId);
        if (r == null) return;
        if (changes == null || changes.isEmpty()) return;
        appendAuditLines(r, actor, changes);
        markDirty(r.id);
    }

    /**
     * Registers an untracked entity without a placer, then snapshots it with an UNKNOWN actor; if
     * upsert rejects the type, no record exists and the snapshot step returns early.
     */
    public synchronized void ensureAndSnapshot(InventoryHolder holder, Entity entity, String type) {
        if (!inventoryEnabled) return;
        if (holder == null || entity == null || type == null) return;
        if (!byEntity.containsKey(entity.getUniqueId())) {
            upsert(entity, type, null, null);
        }
        updateInventoryWithAudit(entity, holder.getInventory(), new AuditActor(AuditSource.UNKNOWN, null, null));
    }

    /**
     * Two-step lookup, id to UUID to record; null when either step misses.
     */
    public TrackedRecord getById(long id) {
        UUID u = byId.get(id);
        return u == null ? null : byEntity.get(u);
    }

    /**
     * Ascending id order from the skip-list map; ids whose UUID has no record are skipped.
     */
    public synchronized List<TrackedRecord> listSorted(boolean includeDestroyed) {
        ArrayList<TrackedRecord> list = new ArrayList<>();
        for (UUID uuid : byId.values()) {
            TrackedRecord r = byEntity.get(uuid);
            if (r == null) continue;
            if (!includeDestroyed && r.destroyed) continue;
            list.add(r);
        }
        return list;
    }

    /**
     * Players are counted as distinct placer names compared in lowercase; blank or missing names
     * are ignored.
     */
    public synchronized Counts counts() {
        int active = 0;
        int destroyed = 0;
        Set<String> players = new HashSet<>();
        for (TrackedRecord record : byEntity.values()) {
            if (record.destroyed) destroyed++;
            else active++;
            if (record.placerName != null && !record.placerName.isBlank()) {
                players.add(record.placerName.toLowerCase(Locale.ROOT));
            }
        }
        return new Counts(active, destroyed, players.size());
    }

    public record Counts(int active, int destroyed, int players) {
        public int total() {
            return active + destroyed;
        }
    }

    /**
     * Two passes: first, destroyed records at least destroyedTtlMillis old are removed (for
     * example, a 30-day TTL removes one destroyed 31 days ago); then, if still over maxRecords,
     * destroyed records are removed oldest first until the count fits. Active records are never
     * removed, so the count can stay above maxRecords. A value of zero or less for either limit
     * skips that pass.
     */
    public synchronized int cleanupForStorage(long nowMillis, long destroyedTtlMillis, int maxRecords) {
        int removed = 0;
        if (destroyedTtlMillis > 0) {
            for (TrackedRecord record : listSorted(true)) {
                if (!record.destroyed || record.destroyedMillis <= 0) continue;
                if ((nowMillis - record.destroyedMillis) >= destroyedTtlMillis && removeById(record.id)) {
                    removed++;
                }
            }
        }
        if (maxRecords > 0 && byId.size() > maxRecords) {
            List<TrackedRecord> destroyed = new ArrayList<>();
            for (TrackedRecord record : listSorted(true)) {
                if (record.destroyed) destroyed.add(record);
            }
            // Sorts by destroy time, falling back to lastSeen for records without one.
            destroyed.sort(Comparator.comparingLong(r -> r.destroyedMillis > 0 ? r.destroyedMillis : r.lastSeenMillis));
            for (TrackedRecord record : destroyed) {
                if (byId.size() <= maxRecords) break;
                if (removeById(record.id)) removed++;
            }
        }
        return removed;
    }

    /**
     * Snapshot handed to a store; dirtyClaimed stays private so only rollbackSave can put those
     * ids back.
     */
    public static final class SaveBatch {
        public final List<TrackedRecord> records;
        public final Set<Long> removedIds;
        public final boolean full;
        private final Set<Long> dirtyClaimed;

        private SaveBatch(List<TrackedRecord> records, Set<Long> removedIds, boolean full, Set<Long> dirtyClaimed) {
            this.records = records;
            this.removedIds = removedIds;
            this.full = full;
            this.dirtyClaimed = dirtyClaimed;
        }
    }

    /**
     * Claims the dirty and removed ids by copying and then removing them, so changes made after
     * this call stay pending for the next save. A full batch copies every record; otherwise only
     * the claimed dirty ids that still resolve to records are copied.
     */
    public synchronized SaveBatch beginSave(boolean full) {
        Set<Long> dirtyClaimed = new HashSet<>(dirtyIds);
        Set<Long> removedClaimed = new HashSet<>(removedIds);

        dirtyIds.removeAll(dirtyClaimed);
        removedIds.removeAll(removedClaimed);

        ArrayList<TrackedRecord> out = new ArrayList<>();
        if (full) {
            for (TrackedRecord r : listSorted(true)) out.add(copyOf(r));
        } else {
            for (Long id : dirtyClaimed) {
                UUID u = byId.get(id);
                TrackedRecord r = (u == null) ? null : byEntity.get(u);
                if (r != null) out.add(copyOf(r));
            }
        }
        return new SaveBatch(out, removedClaimed, full, dirtyClaimed);
    }

    /**
     * Re-adds the claimed ids, merged with anything marked since beginSave.
     */
    public synchronized void rollbackSave(SaveBatch batch) {
        if (batch == null) return;
        dirtyIds.addAll(batch.dirtyClaimed);
        removedIds.addAll(batch.removedIds);
    }

    /**
     * Inventory and audit lists are copied one level deep; values inside each map, such as an
     * audit entry's change list, are shared with the live record.
     */
    private TrackedRecord copyOf(TrackedRecord r) {
        TrackedRecord c = new TrackedRecord();
        c.id = r.id;
        c.entityUuid = r.entityUuid;
        c.type = r.type;
        c.world = r.world;
        c.x = r.x;
        c.y = r.y;
        c.z = r.z;

        c.firstSeenMillis = r.firstSeenMillis;
        c.lastSeenMillis = r.lastSeenMillis;

        c.placerUuid = r.placerUuid;
        c.placerName = r.placerName;

        c.inventoryEntries = copyMapList(r.inventoryEntries);
        c.inventoryHash = r.inventoryHash;
        c.lastContentSeenMillis = r.lastContentSeenMillis;

        c.destroyed = r.destroyed;
        c.destroyedMillis = r.destroyedMillis;
        c.destroyerUuid = r.destroyerUuid;
        c.destroyerName = r.destroyerName;

        c.audit = copyMapList(r.audit);

        return c;
    }

    /**
     * Matches the decimal id text against the prefix and stops once limit ids are collected, in
     * ascending id order.
     */
    public synchronized List<String> collectIdSuggestions(String prefix, int limit) {
        List<String> out = new ArrayList<>();
        for (UUID uuid : byId.values()) {
            TrackedRecord r = byEntity.get(uuid);
            if (r == null) continue;
            String idStr = String.valueOf(r.id);
            if (!idStr.startsWith(prefix)) continue;
            out.add(idStr);
            if (out.size() >= limit) break;
        }
        return out;
    }

    /**
     * The prefix is compared with the lowercased name, so it has to be lowercase to match; the
     * case-insensitive TreeSet keeps the first spelling seen and sorts the result, and the limit
     * counts distinct names in id order.
     */
    public synchronized List<String> collectPlacerNames(String prefix, int limit) {
        Set<String> names = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        for (UUID uuid : byId.values()) {
            TrackedRecord r = byEntity.get(uuid);
            if (r == null) continue;
            if (r.placerName == null) continue;
            if (!r.placerName.toLowerCase(Locale.ROOT).startsWith(prefix)) continue;
            names.add(r.placerName);
            if (names.size() >= limit) break;
        }
        return new ArrayList<>(names);
    }

    /**
     * Null stays null and null entries are kept; each map is copied into a new LinkedHashMap.
     */
    private List<Map<String, Object>> copyMapList(List<Map<String, Object>> source) {
        if (source == null) return null;
        ArrayList<Map<String, Object>> copy = new ArrayList<>(source.size());
        for (Map<String, Object> entry : source) {
            copy.add(entry == null ? null : new LinkedHashMap<>(entry));
        }
        return copy;
    }

    /**
     * Returns false for an unknown id; otherwise moves the id from dirty to removed.
     */
    public synchronized boolean removeById(long id) {
        UUID u = byId.remove(id);
        if (u == null) return false;
        byEntity.remove(u);
        dirtyIds.remove(id);
        removedIds.add(id);
        return true;
    }

}
