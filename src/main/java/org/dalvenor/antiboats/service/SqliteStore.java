/*
 * Persists TrackerService state in a SQLite file named data.db inside the plugin data folder,
 * opening one connection lazily and reusing it until close. Loading opens the connection, creates
 * the schema if missing, migrates an older data.yml when the records table is empty, then reads
 * the last-id counter and every row into the tracker and clears its dirty flag. Saving first
 * prunes records through the tracker, then takes a SaveBatch and writes it in one transaction,
 * handing the batch back through rollbackSave if SQL fails. Inventory and audit lists are stored
 * as YAML text in single columns.
 */
package org.dalvenor.antiboats.service;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;
import org.dalvenor.antiboats.model.TrackedRecord;

public final class SqliteStore implements DataStore {

    private final JavaPlugin plugin;
    private final File file;
    /**
     * Null until open() runs and set back to null by close(), so a later load or save reconnects.
     */
    private Connection connection;

    /**
     * Only computes the database path; no file or connection work happens until open() is called.
     */
    public SqliteStore(JavaPlugin plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "data.db");
    }

    @Override
    public synchronized void loadInto(TrackerService tracker) {
        try {
            open();
            // Migration runs before the meta and record reads, so migrated data is in the database
            // by the time those reads happen.
            migrateYamlIfEmpty(tracker);
            loadMeta(tracker);
            loadRecords(tracker);
            // Everything just read matches the database, so nothing is marked as needing a save.
            tracker.clearDirty();
        } catch (SQLException ex) {
            // Load failures are rethrown unchecked, while save failures are only logged.
            throw new IllegalStateException("Failed to load SQLite storage", ex);
        }
    }

    @Override
    public synchronized void saveFrom(TrackerService tracker, boolean force) {
        // Cleanup runs on every call, even when the tracker is not dirty and the save is then
        // skipped.
        cleanupBeforeSave(tracker);
        if (!force && !tracker.isDirty()) {
            return;
        }

        // The batch describes either a full rewrite or incremental changes; writeBatch decides
        // which by its full flag.
        TrackerService.SaveBatch batch = tracker.beginSave(force);
        try {
            open();
            writeBatch(tracker, batch);
        } catch (SQLException ex) {
            // On failure the batch goes back to the tracker and the error is logged, not thrown.
            tracker.rollbackSave(batch);
            plugin.getLogger().severe("Failed to save SQLite data.db: " + ex.getMessage());
        }
    }

    @Override
    public synchronized void close() {
        if (connection == null) {
            return;
        }
        try {
            try (Statement statement = connection.createStatement()) {
                // TRUNCATE copies the write-ahead log into the main database and empties the log
                // file; optimize then lets SQLite refresh its query statistics.
                statement.execute("PRAGMA wal_checkpoint(TRUNCATE)");
                statement.execute("PRAGMA optimize");
            }
            connection.close();
        } catch (SQLException ex) {
            plugin.getLogger().warning("Failed to close SQLite storage: " + ex.getMessage());
        } finally {
            // Cleared even when closing failed, so the next open() creates a fresh connection.
            connection = null;
        }
    }

    private void open() throws SQLException {
        // Reuses a live connection; a missing or closed one is replaced.
        if (connection != null && !connection.isClosed()) {
            return;
        }

        ensureFolder();
        loadDriver();

        connection = DriverManager.getConnection("jdbc:sqlite:" + file.getAbsolutePath());
        try (Statement statement = connection.createStatement()) {
            // WAL mode with NORMAL sync, a 5000 ms busy wait, a negative cache_size meaning about
            // 16000 KiB of page cache, and a checkpoint every 1000 WAL pages are set on each new
            // connection.
            statement.execute("PRAGMA journal_mode=WAL");
            statement.execute("PRAGMA synchronous=NORMAL");
            statement.execute("PRAGMA busy_timeout=5000");
            statement.execute("PRAGMA foreign_keys=ON");
            statement.execute("PRAGMA cache_size=-16000");
            statement.execute("PRAGMA wal_autocheckpoint=1000");
        }
        // Schema creation runs on every new connection and is a no-op for tables and indexes that
        // already exist.
        createSchema();
    }

    private void loadDriver() {
        try {
            // Loading the driver class by name fails fast with a clear error when the SQLite JDBC
            // library is not on the classpath.
            Class.forName("org.sqlite.JDBC");
        } catch (ClassNotFoundException ex) {
            throw new IllegalStateException("SQLite JDBC library is missing", ex);
        }
    }

    private void createSchema() throws SQLException {
        try (Statement statement = connection.createStatement()) {
            // Key-value table; only the last-id key is read and written here.
            statement.execute("""
                    CREATE TABLE IF NOT EXISTS meta (
                        key TEXT PRIMARY KEY,
                        value TEXT NOT NULL
                    )
                    """);
            // One row per record, with id as the primary key used for upserts and entity_uuid
            // unique, so two ids cannot share an entity UUID.
            statement.execute("""
                    CREATE TABLE IF NOT EXISTS records (
                        id INTEGER PRIMARY KEY,
                        entity_uuid TEXT NOT NULL UNIQUE,
                        type TEXT NOT NULL,
                        world TEXT NOT NULL,
                        x INTEGER NOT NULL,
                        y INTEGER NOT NULL,
                        z INTEGER NOT NULL,
                        first_seen INTEGER NOT NULL,
                        last_seen INTEGER NOT NULL,
                        placer_uuid TEXT,
                        placer_name TEXT,
                        inv_yaml TEXT,
                        inv_hash TEXT,
                        inv_last_seen INTEGER NOT NULL,
                        destroyed INTEGER NOT NULL,
                        destroyed_millis INTEGER NOT NULL,
                        destroyer_uuid TEXT,
                        destroyer_name TEXT,
                        audit_yaml TEXT
                    )
                    """);
            // Four secondary indexes, each created only if missing.
            statement.execute("CREATE INDEX IF NOT EXISTS idx_records_destroyed ON records(destroyed, id)");
            statement.execute("CREATE INDEX IF NOT EXISTS idx_records_placer ON records(placer_name, destroyed, id)");
            statement.execute("CREATE INDEX IF NOT EXISTS idx_records_world_xyz ON records(world, x, y, z)");
            statement.execute("CREATE INDEX IF NOT EXISTS idx_records_destroyed_time ON records(destroyed, destroyed_millis)");
        }
    }

    private void loadMeta(TrackerService tracker) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement("SELECT value FROM meta WHERE key = ?")) {
            statement.setString(1, "last-id");
            try (ResultSet result = statement.executeQuery()) {
                if (result.next()) {
                    // The counter is stored as text and parsed back to a long; with no last-id row
                    // the tracker's counter is left untouched.
                    tracker.setLastId(Long.parseLong(result.getString(1)));
                }
            }
        }
    }

    private void loadRecords(TrackerService tracker) throws SQLException {
        // Rows are read in ascending id order, so importRecord sees them oldest id first.
        String sql = """
                SELECT id, entity_uuid, type, world, x, y, z, first_seen, last_seen,
                       placer_uuid, placer_name, inv_yaml, inv_hash, inv_last_seen,
                       destroyed, destroyed_millis, destroyer_uuid, destroyer_name, audit_yaml
                FROM records
                ORDER BY id
                """;
        try (PreparedStatement statement = connection.prepareStatement(sql);
             ResultSet result = statement.executeQuery()) {
            while (result.next()) {
                tracker.importRecord(readRecord(result));
            }
        }
    }

    private TrackedRecord readRecord(ResultSet result) throws SQLException {
        TrackedRecord record = new TrackedRecord();
        record.id = result.getLong("id");
        // entity_uuid is NOT NULL in the schema, so it is parsed directly, while the nullable UUID
        // columns go through uuidOrNull.
        record.entityUuid = UUID.fromString(result.getString("entity_uuid"));
        record.type = result.getString("type");
        record.world = result.getString("world");
        record.x = result.getInt("x");
        record.y = result.getInt("y");
        record.z = result.getInt("z");
        record.firstSeenMillis = result.getLong("first_seen");
        record.lastSeenMillis = result.getLong("last_seen");
        record.placerUuid = uuidOrNull(result.getString("placer_uuid"));
        record.placerName = result.getString("placer_name");
        record.inventoryEntries = decodeMapList(result.getString("inv_yaml"));
        record.inventoryHash = result.getString("inv_hash");
        record.lastContentSeenMillis = result.getLong("inv_last_seen");
        // Mirrors bindRecord, which stores true as 1 and false as 0.
        record.destroyed = result.getInt("destroyed") == 1;
        record.destroyedMillis = result.getLong("destroyed_millis");
        record.destroyerUuid = uuidOrNull(result.getString("destroyer_uuid"));
        record.destroyerName = result.getString("destroyer_name");
        record.audit = decodeMapList(result.getString("audit_yaml"));
        return record;
    }

    private void writeBatch(TrackerService tracker, TrackerService.SaveBatch batch) throws SQLException {
        // The previous auto-commit mode is restored in the finally block, so this method can run
        // on a connection in either mode.
        boolean previousAutoCommit = connection.getAutoCommit();
        connection.setAutoCommit(false);
        try {
            // The last-id counter is written in the same transaction as the rows, so both commit
            // or roll back together.
            saveMeta(tracker);
            // A full batch wipes the table and then relies on batch.records holding every record
            // to write back.
            if (batch.full) {
                try (Statement statement = connection.createStatement()) {
                    statement.executeUpdate("DELETE FROM records");
                }
            } else if (!batch.removedIds.isEmpty()) {
                deleteRecords(batch.removedIds);
            }
            // Runs after the deletes in both cases, so a full batch rebuilds the table from
            // scratch.
            upsertRecords(batch.records);
            connection.commit();
        } catch (SQLException ex) {
            // Undoes every statement in this batch, including the meta write and deletes, before
            // rethrowing to the caller.
            connection.rollback();
            throw ex;
        } finally {
            connection.setAutoCommit(previousAutoCommit);
        }
    }

    private void deleteRecords(Set<Long> ids) throws SQLException {
        // Empty sets skip statement preparation entirely.
        if (ids.isEmpty()) {
            return;
        }
        try (PreparedStatement statement = connection.prepareStatement("DELETE FROM records WHERE id = ?")) {
            for (Long id : ids) {
                statement.setLong(1, id);
                statement.addBatch();
            }
            statement.executeBatch();
        }
    }

    /**
     * Upsert on the meta key: inserts last-id the first time, then overwrites its value on later
     * saves.
     */
    private void saveMeta(TrackerService tracker) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement("""
                INSERT INTO meta(key, value)
                VALUES(?, ?)
                ON CONFLICT(key) DO UPDATE SET value = excluded.value
                """)) {
            statement.setString(1, "last-id");
            statement.setString(2, String.valueOf(tracker.getLastId()));
            statement.executeUpdate();
        }
    }

    private void upsertRecords(List<TrackedRecord> records) throws SQLException {
        if (records.isEmpty()) {
            return;
        }
        // Conflicts are resolved on id only, replacing every other column; a new id carrying an
        // entity UUID already stored under another id violates the unique constraint and fails the
        // whole batch.
        String sql = """
                INSERT INTO records(
                    id, entity_uuid, type, world, x, y, z, first_seen, last_seen,
                    placer_uuid, placer_name, inv_yaml, inv_hash, inv_last_seen,
                    destroyed, destroyed_millis, destroyer_uuid, destroyer_name, audit_yaml
                )
                VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
                ON CONFLICT(id) DO UPDATE SET
                    entity_uuid = excluded.entity_uuid,
                    type = excluded.type,
                    world = excluded.world,
                    x = excluded.x,
                    y = excluded.y,
                    z = excluded.z,
                    first_seen = excluded.first_seen,
                    last_seen = excluded.last_seen,
                    placer_uuid = excluded.placer_uuid,
                    placer_name = excluded.placer_name,
                    inv_yaml = excluded.inv_yaml,
                    inv_hash = excluded.inv_hash,
                    inv_last_seen = excluded.inv_last_seen,
                    destroyed = excluded.destroyed,
                    destroyed_millis = excluded.destroyed_millis,
                    destroyer_uuid = excluded.destroyer_uuid,
                    destroyer_name = excluded.destroyer_name,
                    audit_yaml = excluded.audit_yaml
                """;
        // All records share one prepared statement and are sent as a single JDBC batch.
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            for (TrackedRecord record : records) {
                bindRecord(statement, record);
                statement.addBatch();
            }
            statement.executeBatch();
        }
    }

    /**
     * Parameter positions 1 to 19 must stay in the same order as the column list in upsertRecords.
     */
    private void bindRecord(PreparedStatement statement, TrackedRecord record) throws SQLException {
        statement.setLong(1, record.id);
        // entityUuid is dereferenced, so it must be non-null; type and world must also be non-null
        // to satisfy the NOT NULL columns.
        statement.setString(2, record.entityUuid.toString());
        statement.setString(3, record.type);
        statement.setString(4, record.world);
        statement.setInt(5, record.x);
        statement.setInt(6, record.y);
        statement.setInt(7, record.z);
        statement.setLong(8, record.firstSeenMillis);
        statement.setLong(9, record.lastSeenMillis);
        statement.setString(10, record.placerUuid == null ? null : record.placerUuid.toString());
        statement.setString(11, record.placerName);
        // Null and empty lists both become SQL NULL, so an empty list is read back as null by
        // decodeMapList.
        statement.setString(12, encodeMapList(record.inventoryEntries));
        statement.setString(13, record.inventoryHash);
        statement.setLong(14, record.lastContentSeenMillis);
        statement.setInt(15, record.destroyed ? 1 : 0);
        statement.setLong(16, record.destroyedMillis);
        statement.setString(17, record.destroyerUuid == null ? null : record.destroyerUuid.toString());
        statement.setString(18, record.destroyerName);
        statement.setString(19, encodeMapList(record.audit));
    }

    private void migrateYamlIfEmpty(TrackerService tracker) throws SQLException {
        // Migration only happens into an empty records table; once rows exist, data.yml is
        // ignored.
        if (countRecords() > 0) {
            return;
        }
        File yaml = new File(plugin.getDataFolder(), "data.yml");
        if (!yaml.exists()) {
            return;
        }

        plugin.getLogger().info("Migrating AntiBoats data.yml to SQLite data.db...");
        // YamlStore fills the tracker, then a forced batch writes its contents to SQLite as a full
        // rewrite.
        new YamlStore(plugin).loadInto(tracker);
        TrackerService.SaveBatch batch = tracker.beginSave(true);
        try {
            writeBatch(tracker, batch);
        } catch (SQLException ex) {
            tracker.rollbackSave(batch);
            // The rethrown exception reaches loadInto, which turns it into an
            // IllegalStateException.
            throw ex;
        }
        File migrated = new File(plugin.getDataFolder(), "data.yml.migrated");
        // Renaming keeps the old file but stops it from being migrated again, including when it
        // held no records and the table is still empty.
        if (yaml.renameTo(migrated)) {
            plugin.getLogger().info("Migration to SQLite completed. Old data.yml renamed to data.yml.migrated.");
        } else {
            plugin.getLogger().info("Migration to SQLite completed.");
            plugin.getLogger().warning("Could not rename data.yml; delete it manually to avoid confusion.");
        }
    }

    private int countRecords() throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement("SELECT COUNT(*) FROM records");
             ResultSet result = statement.executeQuery()) {
            // COUNT(*) returns one row; zero is only a fallback.
            return result.next() ? result.getInt(1) : 0;
        }
    }

    private void cleanupBeforeSave(TrackerService tracker) {
        boolean cleanupDestroyed = plugin.getConfig().getBoolean("cleanup.destroyed.enabled", true);
        // The age threshold is clamped to at least one day and defaults to 30.
        long ttlDays = Math.max(1, plugin.getConfig().getLong("cleanup.destroyed.older-than-days", 30));
        // For example 30 days gives 30 × 86,400,000 = 2,592,000,000 ms; with cleanup disabled, -1
        // is passed instead of a duration.
        long ttlMillis = cleanupDestroyed ? ttlDays * 24L * 60L * 60L * 1000L : -1L;
        // Negative limits are clamped to 0; the default is 50000.
        int maxRecords = Math.max(0, plugin.getConfig().getInt("cleanup.max-records", 50000));
        int removed = tracker.cleanupForStorage(System.currentTimeMillis(), ttlMillis, maxRecords);
        if (removed > 0) {
            plugin.getLogger().info("Cleaned " + removed + " old AntiBoats records before saving.");
        }
    }

    private String encodeMapList(List<Map<String, Object>> value) {
        if (value == null || value.isEmpty()) {
            return null;
        }
        YamlConfiguration yaml = new YamlConfiguration();
        // The list is wrapped under the key value, which is the key decodeMapList reads back.
        yaml.set("value", value);
        return yaml.saveToString();
    }

    /** Upper bound on the length of a stored YAML blob; longer blobs are skipped instead of parsed. */
    private static final int MAX_YAML_BLOB_CHARS = 5_000_000;

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> decodeMapList(String value) {
        // Null or blank text, as stored for empty lists, decodes to null rather than an empty
        // list.
        if (value == null || value.isBlank()) {
            return null;
        }
        // Length is checked before parsing, so an oversized blob never reaches the YAML parser.
        if (value.length() > MAX_YAML_BLOB_CHARS) {
            plugin.getLogger().warning("Stored YAML blob is unexpectedly large (" + value.length()
                    + " chars); skipping to avoid excessive memory use.");
            return null;
        }
        YamlConfiguration yaml = new YamlConfiguration();
        try {
            yaml.loadFromString(value);
            // getMapList yields maps with wildcard types; the double cast reinterprets the list as
            // string-keyed maps without copying it.
            return (List<Map<String, Object>>) (List<?>) yaml.getMapList("value");
        } catch (Exception ex) {
            plugin.getLogger().warning("Failed to decode stored YAML blob: " + ex.getMessage());
            return null;
        }
    }

    private UUID uuidOrNull(String value) {
        // Blank text is treated like SQL NULL; other text is parsed as a UUID.
        return value == null || value.isBlank() ? null : UUID.fromString(value);
    }

    private void ensureFolder() {
        File dir = file.getParentFile();
        // A path with no parent has no folder to create.
        if (dir == null) {
            return;
        }
        // A failed mkdirs is only logged; the connection attempt that follows is where the failure
        // would surface.
        if (!dir.exists() && !dir.mkdirs()) {
            plugin.getLogger().warning("Failed to create plugin folder: " + dir.getAbsolutePath());
        }
    }
}
