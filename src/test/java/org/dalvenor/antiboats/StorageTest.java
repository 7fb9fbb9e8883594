/*
 * Covers how records are kept on disk: SQLite data.db by default, YAML data.yml as an option,
 * migrating data.yml into an empty database, falling back to YAML when data.db cannot be opened,
 * age and count cleanup, autosave, and reload not switching the backend. start restarts the
 * harness on the same folder so each run reads what the previous run saved, while sql reads
 * data.db through JDBC to see what actually reached the file. seed and assertSeedKept form the
 * round trip: the same destroyed record must print the same way after a restart.
 */
package org.dalvenor.antiboats;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StorageTest {
    /**
     * Steve is op and Alex a plain player; Steve places boat v1 and puts five diamonds into slot 3
     * in one session.
     */
    static final String[] FILL = {"join Steve op", "join Alex", "place Steve OAK_CHEST_BOAT 10 64 10",
            "open Steve v1", "put Steve 3 DIAMOND 5", "close Steve"};

    @TempDir
    Path dir;
    ServerHarness h;

    @AfterEach
    void end() {
        if (h != null) h.stop();
    }

    /** Stops the running server, if any, and starts a new one on the same folder. */
    ServerHarness start(Object... keyValues) throws Exception {
        // Stopping first lets the plug-in save on disable, as enableCreatesFilesAndDisableSaves
        // checks, so the new server reads that data.
        if (h != null) h.stop();
        h = new ServerHarness(dir.toFile());
        // keyValues must alternate path and value; each pair is written into config.yml before the
        // server starts.
        for (int i = 0; i < keyValues.length; i += 2) h.config((String) keyValues[i], keyValues[i + 1]);
        return h.start();
    }

    File file(String name) {
        return new File(h.dataFolder(), name);
    }

    /** The first column of each row of data.db, each followed by ';'. */
    String sql(String query) throws Exception {
        // Opens a connection to the file by the SQLite JDBC URL; try-with-resources closes it
        // after each query.
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + file("data.db"));
             ResultSet r = c.createStatement().executeQuery(query)) {
            StringBuilder sb = new StringBuilder();
            while (r.next()) sb.append(r.getString(1)).append(';');
            return sb.toString();
        }
    }

    /** Places and fills v1 as Steve, Alex breaks it. */
    void seed() {
        h.run(FILL);
        h.run("break v1 Alex");
    }

    void assertSeedKept() {
        String out = h.run("run console antiboats show 1");
        // Position, placer, destroyer, contents and change log must all survive the restart.
        for (String part : new String[]{"#1 ChestBoat [DESTROYED]", "Position: 10 65 10", "Placed by: Steve",
                "Destroyed by: Alex", "DIAMOND x5 (slot 3)", "Steve: [+DIAMOND x5 @3]"}) {
            assertTrue(out.contains(part), "record kept '" + part + "':\n" + out);
        }
    }

    @Test
    void enableCreatesFilesAndDisableSaves() throws Exception {
        start();
        for (String f : new String[]{"config.yml", "lang/en.yml", "data.db"}) {
            assertTrue(file(f).isFile(), f + " created on enable");
        }
        // The help text proves the command was registered on enable.
        assertTrue(h.run("run console antiboats help").contains("/antiboats show <id>"), "command registered");
        h.run("run console antiboats save");
        h.run(FILL);
        // After FILL nothing is in the table, since neither a save nor the autosave has run since
        // the records were made.
        assertEquals("", sql("SELECT id FROM records"), "nothing saved before stop");
        h.stop();
        // Stopping the server performs the final save that writes record 1's contents.
        assertTrue(sql("SELECT inv_yaml FROM records WHERE id = 1").contains("DIAMOND"), "final save on disable");
    }

    @Test
    void sqliteKeepsRecordsAndIdsAcrossRestart() throws Exception {
        start();
        seed();
        // Record 2 is made and removed; after the restart the next placement gets #3, so a removed
        // id is not reused.
        h.run("place - CHEST_MINECART 0 64 0", "run console antiboats remove 2");
        start();
        assertSeedKept();
        String out = h.run("place - OAK_CHEST_BOAT 1 64 1", "run console antiboats list");
        assertTrue(out.contains("#3 ChestBoat world 1 65 1"), "id 2 is not reused:\n" + out);
    }

    @Test
    void yamlStorageKeepsRecords() throws Exception {
        start("storage.type", "yaml");
        seed();
        // start with no pairs keeps storage.type yaml, because config.yml stays in the same
        // folder.
        start();
        assertTrue(h.printed().contains("[WARNING] [AntiBoats] Using YAML storage."), h.printed());
        assertTrue(file("data.yml").isFile(), "data.yml written");
        assertFalse(file("data.db").exists(), "no data.db with yaml storage");
        assertSeedKept();
    }

    @Test
    void dataYmlMigratesIntoEmptyDatabase() throws Exception {
        start("storage.type", "yaml");
        seed();
        // Switching to sqlite while data.yml exists and data.db is empty imports the record and
        // renames the old file.
        start("storage.type", "sqlite");
        String log = h.printed();
        assertTrue(log.contains("[INFO] [AntiBoats] Migrating AntiBoats data.yml to SQLite data.db..."), log);
        assertTrue(log.contains("[INFO] [AntiBoats] Migration to SQLite completed. Old data.yml renamed to data.yml.migrated."), log);
        assertFalse(file("data.yml").exists(), "data.yml renamed");
        assertTrue(file("data.yml.migrated").isFile(), "data.yml.migrated kept");
        assertEquals("1;", sql("SELECT id FROM records"), "record imported into data.db");
        assertSeedKept();
    }

    @Test
    void brokenSqliteFallsBackToYaml() throws Exception {
        // A directory where data.db should be makes SQLite fail to open; the second start meets
        // the same directory and reads data.yml back.
        assertTrue(dir.resolve("plugins/AntiBoats/data.db").toFile().mkdirs());
        start();
        String log = h.printed();
        assertTrue(log.contains("[SEVERE] [AntiBoats] Failed to load configured storage: Failed to load SQLite storage"), log);
        assertTrue(log.contains("[SEVERE] [AntiBoats] Falling back to YAML storage for this run."), log);
        seed();
        h.run("run console antiboats save");
        assertTrue(Files.readString(file("data.yml").toPath()).contains("DIAMOND"), "save command writes data.yml");
        start();
        assertSeedKept();
    }

    @Test
    void cleanupDropsOldDestroyedThenOldestOverCap() throws Exception {
        // With the default limits only #1, destroyed 31 days ago, goes; #3 at two days stays, so
        // the default age limit lies above two days and not beyond 31.
        long now = System.currentTimeMillis(), day = 86_400_000L;
        // 1: destroyed 31 days ago, 2: 1 day ago, 3: 2 days ago, 4 and 5 active
        long[] destroyedAt = {now - 31 * day, now - day, now - 2 * day, 0, 0};
        StringBuilder yml = new StringBuilder("records:\n");
        for (int i = 0; i < 5; i++) {
            // Records are written by hand into data.yml under quoted id keys; only the first three
            // are marked destroyed.
            yml.append("  '").append(i + 1).append("': {uuid: ").append(UUID.randomUUID())
                    .append(", type: ChestBoat, world: world, x: 0, y: 64, z: 0, destroyed: ").append(i < 3)
                    .append(", destroyedMillis: ").append(destroyedAt[i]).append("}\n");
        }
        Files.createDirectories(dir.resolve("plugins/AntiBoats"));
        Files.writeString(dir.resolve("plugins/AntiBoats/data.yml"), yml);
        start("storage.type", "yaml");
        // reload picks up config edits, save runs the cleanup before writing, and list all shows
        // what remains.
        String[] cycle = {"run console antiboats reload", "run console antiboats save", "run console antiboats list all"};

        String out = h.run(cycle);
        assertTrue(out.contains("[INFO] [AntiBoats] Cleaned 1 old AntiBoats records before saving."), out);
        assertTrue(!out.contains("#1 ") && out.contains("#2 ") && out.contains("#3 "), "only the 31-day-old one goes:\n" + out);

        h.config("cleanup.max-records", 3);
        // Cap 3 with four left drops one, the earliest destroyed: #3 at two days goes before #2 at
        // one day.
        out = h.run(cycle);
        assertTrue(out.contains("Cleaned 1 old"), out);
        assertTrue(!out.contains("#3 ") && out.contains("#2 "), "the earlier destroyed goes first:\n" + out);

        h.config("cleanup.max-records", 1);
        // Cap 1 with three left drops only #2; active #4 and #5 stay even though they still exceed
        // the cap.
        out = h.run(cycle);
        assertTrue(out.contains("Cleaned 1 old"), out);
        assertTrue(!out.contains("#2 ") && out.contains("#4 ") && out.contains("#5 "), "active records stay:\n" + out);
    }

    @Test
    void autosaveWritesWithoutCommand() throws Exception {
        // The deadline is taken before start, so the 7 seconds cover startup plus the 5-second
        // autosave timer.
        long deadline = System.currentTimeMillis() + 7000;
        start("autosave-seconds", 5);
        h.run(FILL);
        assertEquals("", sql("SELECT id FROM records"), "not saved before the timer");
        String saved = "";
        // Polls the file every 200 ms until the saved inventory text holds DIAMOND or time runs
        // out.
        while (!saved.contains("DIAMOND") && System.currentTimeMillis() < deadline) {
            Thread.sleep(200);
            saved = sql("SELECT inv_yaml FROM records");
        }
        assertTrue(saved.contains("DIAMOND"), "autosave wrote data.db within 7 s: " + saved);
    }

    @Test
    void reloadKeepsStoreAndWarnsOnTypeChange() throws Exception {
        String warning = "[WARNING] [AntiBoats] storage.type was changed in config, but switching the storage"
                + " backend requires a full server restart.";
        start();
        assertFalse(h.run("run console antiboats reload").contains(warning), "no warning when unchanged");
        h.config("storage.type", "yaml");
        // Changing storage.type and reloading gives the warning, yet the reload still succeeds.
        String out = h.run("run console antiboats reload");
        assertTrue(out.contains(warning) && out.contains("AntiBoats configuration reloaded."), out);
        h.run(FILL);
        h.run("run console antiboats save");
        // Saving still goes into data.db and no data.yml appears, so the running store was kept.
        assertEquals("1;", sql("SELECT id FROM records"), "still saving to data.db");
        assertFalse(file("data.yml").exists(), "no switch to data.yml");
    }
}
