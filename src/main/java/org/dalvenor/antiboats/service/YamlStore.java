/*
 * Persists the tracker's records to data.yml in the plugin's data folder, with one YAML section
 * per record id under "records" plus "meta.last-id". loadInto rebuilds each section as a
 * TrackedRecord, imports it, and then clears the dirty state so the load itself does not count as
 * changes. saveFrom first prunes old records and returns early if nothing changed, unless forced.
 * It then takes a full batch and rewrites the whole file through a temporary file and a move. On
 * an I/O error the batch is rolled back, so the changes stay pending for the next save.
 */
package org.dalvenor.antiboats.service;

import java.io.File;
import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;
import org.dalvenor.antiboats.model.TrackedRecord;

public final class YamlStore implements DataStore {
    private final JavaPlugin plugin;
    private final File file;

    public YamlStore(JavaPlugin plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "data.yml");
    }

    /**
     * A failed mkdirs is only logged.
     */
    private void ensureFolder() {
        File dir = file.getParentFile();
        if (dir == null) return;
        if (!dir.exists()) {
            if (!dir.mkdirs()) {
                plugin.getLogger().warning("Failed to create plugin folder: " + dir.getAbsolutePath());
            }
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public synchronized void loadInto(TrackerService tracker) {
        ensureFolder();
        // With no file, the tracker stays empty.
        if (!file.exists()) return;

        YamlConfiguration yml = YamlConfiguration.loadConfiguration(file);
        // Restores the counter before the records; importRecord raises it further for any higher
        // id.
        tracker.setLastId(yml.getLong("meta.last-id", 0));

        ConfigurationSection records = yml.getConfigurationSection("records");
        if (records == null) return;

        for (String key : records.getKeys(false)) {
            long id;
            try {
                // Section keys that are not numeric ids are skipped.
                id = Long.parseLong(key);
            } catch (NumberFormatException ex) {
                continue;
            }

            String base = "records." + key + ".";
            String uuidStr = yml.getString(base + "uuid");
            // Sections without an entity UUID are skipped, since importRecord needs one.
            if (uuidStr == null) continue;

            TrackedRecord r = new TrackedRecord();
            r.id = id;
            r.entityUuid = UUID.fromString(uuidStr);
            r.type = yml.getString(base + "type", "unknown");
            r.world = yml.getString(base + "world", "unknown");
            r.x = yml.getInt(base + "x");
            r.y = yml.getInt(base + "y");
            r.z = yml.getInt(base + "z");

            r.firstSeenMillis = yml.getLong(base + "firstSeen", 0);
            r.lastSeenMillis = yml.getLong(base + "lastSeen", 0);

            String pu = yml.getString(base + "placer.uuid");
            r.placerUuid = (pu == null) ? null : UUID.fromString(pu);
            r.placerName = yml.getString(base + "placer.name");

            r.inventoryEntries = (List<Map<String, Object>>) (List<?>) yml.getMapList(base + "inv");
            r.inventoryHash = yml.getString(base + "invHash");
            r.lastContentSeenMillis = yml.getLong(base + "invLastSeen", 0);

            r.destroyed = yml.getBoolean(base + "destroyed", false);
            r.destroyedMillis = yml.getLong(base + "destroyedMillis", 0);

            String du = yml.getString(base + "destroyer.uuid");
            r.destroyerUuid = (du == null) ? null : UUID.fromString(du);
            r.destroyerName = yml.getString(base + "destroyer.name");

            r.audit = (List<Map<String, Object>>) (List<?>) yml.getMapList(base + "audit");

            tracker.importRecord(r);
        }

        // Imports did not mark ids dirty, but clearing ensures nothing loaded is queued for
        // saving.
        tracker.clearDirty();
    }

    @Override
    public synchronized void saveFrom(TrackerService tracker, boolean force) {
        // Cleanup runs before the dirty check, so removals it makes count as changes and trigger
        // the write.
        cleanupBeforeSave(tracker);

        if (!force && !tracker.isDirty()) return;

        ensureFolder();

        // Always a full batch, because the file is rewritten whole; records removed since the last
        // save simply no longer appear in it.
        TrackerService.SaveBatch batch = tracker.beginSave(true);

        YamlConfiguration yml = new YamlConfiguration();
        // Saved even after removals, so reloading never reuses an old id.
        yml.set("meta.last-id", tracker.getLastId());

        for (TrackedRecord r : batch.records) {
            String base = "records." + r.id + ".";
            yml.set(base + "uuid", r.entityUuid.toString());
            yml.set(base + "type", r.type);
            yml.set(base + "world", r.world);
            yml.set(base + "x", r.x);
            yml.set(base + "y", r.y);
            yml.set(base + "z", r.z);

            yml.set(base + "firstSeen", r.firstSeenMillis);
            yml.set(base + "lastSeen", r.lastSeenMillis);

            // Optional fields are written only when set; the loader supplies null or 0 when they
            // are absent.
            if (r.placerUuid != null) yml.set(base + "placer.uuid", r.placerUuid.toString());
            if (r.placerName != null) yml.set(base + "placer.name", r.placerName);

            if (r.inventoryEntries != null) yml.set(base + "inv", r.inventoryEntries);
            if (r.inventoryHash != null) yml.set(base + "invHash", r.inventoryHash);
            if (r.lastContentSeenMillis > 0) yml.set(base + "invLastSeen", r.lastContentSeenMillis);

            yml.set(base + "destroyed", r.destroyed);
            if (r.destroyedMillis > 0) yml.set(base + "destroyedMillis", r.destroyedMillis);

            if (r.destroyerUuid != null) yml.set(base + "destroyer.uuid", r.destroyerUuid.toString());
            if (r.destroyerName != null) yml.set(base + "destroyer.name", r.destroyerName);

            if (r.audit != null) yml.set(base + "audit", r.audit);
        }

        try {
            saveAtomically(yml);
        } catch (IOException ex) {
            // Requeues the claimed ids so the next save retries them.
            tracker.rollbackSave(batch);
            plugin.getLogger().severe("Failed to save data.yml: " + ex.getMessage());
        }
    }

    /**
     * Writes data.yml.tmp first, then replaces data.yml with it, using an atomic move where the
     * filesystem supports one and a plain replacing move otherwise.
     */
    private void saveAtomically(YamlConfiguration yml) throws IOException {
        File tmp = new File(file.getParentFile(), file.getName() + ".tmp");
        yml.save(tmp);

        try {
            Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException ex) {
            Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Reads the retention settings with the day count floored at 1, so 30 days gives 2,592,000,000
     * ms; disabling cleanup passes -1, which skips the age pass, and a max-records value of 0
     * skips the cap pass.
     */
    private void cleanupBeforeSave(TrackerService tracker) {
        boolean cleanupDestroyed = plugin.getConfig().getBoolean("cleanup.destroyed.enabled", true);
        long ttlDays = Math.max(1, plugin.getConfig().getLong("cleanup.destroyed.older-than-days", 30));
        long ttlMillis = cleanupDestroyed ? ttlDays * 24L * 60L * 60L * 1000L : -1L;

        int maxRecords = Math.max(0, plugin.getConfig().getInt("cleanup.max-records", 50000));
        int removed = tracker.cleanupForStorage(System.currentTimeMillis(), ttlMillis, maxRecords);
        if (removed > 0) {
            plugin.getLogger().info("Cleaned " + removed + " old AntiBoats records before saving.");
        }
    }
}
