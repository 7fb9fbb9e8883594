/*
 * Drives /antiboats through ServerHarness as the console and as three players with different
 * rights, and checks the printed text of help, list, user, near, show, tp, remove, save, reload
 * and tab completion. Every test starts from the same world built in start: record 1 is Steve's
 * chest boat with five diamonds in slot 3, record 2 is Alex's chest minecart far off at x 1000,
 * and record 3 is Steve's hopper minecart that Alex breaks. A new temporary folder per test keeps
 * data.db and config.yml from carrying over between tests.
 */
package org.dalvenor.antiboats;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** /antiboats as the console and players use it. */
class CommandTest {
    /**
     * JUnit makes a new empty folder for each test and deletes it afterwards, so every server
     * starts without stored records.
     */
    @TempDir Path dir;
    ServerHarness h;

    @BeforeEach
    void start() throws Exception {
        h = new ServerHarness(dir.toFile()).start();
        // Steve is op, Alex holds only antiboats.use and Bob has no permission; v1 to v3 follow
        // placement order, and the put between open and close gives record 1 its single change-log
        // entry.
        h.run("join Steve op", "join Alex antiboats.use", "join Bob",
                "place Steve OAK_CHEST_BOAT 10 64 10", "open Steve v1", "put Steve 3 DIAMOND 5", "close Steve",
                "place Alex CHEST_MINECART 1000 64 0",
                "place Steve HOPPER_MINECART 5 64 5", "break v3 Alex");
    }

    @AfterEach
    void stop() {
        h.stop();
    }

    /**
     * Shared with GuiTest by static import; on failure the message prints the whole output so the
     * missing part can be found.
     */
    static void has(String out, String... parts) {
        for (String p : parts) assertTrue(out.contains(p), "expected '" + p + "' in:\n" + out);
    }

    static void lacks(String out, String... parts) {
        for (String p : parts) assertFalse(out.contains(p), "unexpected '" + p + "' in:\n" + out);
    }

    @Test
    void helpAndUsage() {
        String help = "/antiboats help - show this help";
        // A bare /antiboats prints the same help as help, and the console also sees the admin line
        // for reload and save.
        has(h.run("run console antiboats"), help, "/antiboats reload | save - reload");
        has(h.run("run console antiboats help"), help);
        // show without an id prints the usage line rather than the help.
        has(h.run("run console antiboats show"), "/antiboats [help|gui|list [all]|near [radius]|show <id>|user <name>");
    }

    @Test
    void listAndUser() {
        String out = h.run("run console antiboats list");
        // list without all leaves out destroyed records, so #3 is absent and the count is 2.
        has(out, "#1 ChestBoat world 10 65 10 items:1 by Steve", "#2 StorageMinecart", "Shown: 2");
        lacks(out, "#3");
        has(h.run("run console antiboats list all"), "#3 HopperMinecart world 5 65 5 items:0 by Steve [DESTROYED]", "Shown: 3");
        // The name lookup ignores case: sTEVE finds Steve's records, and the heading echoes the
        // name as typed.
        has(h.run("run console antiboats user sTEVE"), "Vehicles placed by sTEVE:", "Active: #1", "Destroyed: #3");
        has(h.run("run console antiboats user alex"), "Active: #2", "Destroyed: none");
    }

    @Test
    void near() {
        has(h.run("run Steve antiboats near 5"), "[Steve] Shown: 0");
        // A radius that is not a number is still accepted; the expected output reaches #1 near
        // Steve but not #2 at x 1000 or the destroyed #3.
        String out = h.run("run Steve antiboats near abc");
        has(out, "[Steve] #1 ChestBoat 10 65 10 items:1 by Steve", "[Steve] Shown: 1");
        lacks(out, "#2", "#3");
        // The console has no position, so near is refused.
        has(h.run("run console antiboats near"), "Only a player can use this command.");
    }

    @Test
    void show() {
        has(h.run("run console antiboats show 1"), "#1 ChestBoat", "World: world", "Position: 10 65 10",
                "Placed by: Steve", "Contents (1 stacks):", "- DIAMOND x5 (slot 3)", "Change log (last 1):",
                "] Steve: [+DIAMOND x5 @3]");
        // The destroyed hopper minecart shows its destroyer, and since nothing was ever put in it
        // its contents are empty.
        has(h.run("run console antiboats show 3"), "#3 HopperMinecart [DESTROYED]", "Destroyed by: Alex",
                "Contents: empty");
        has(h.run("run console antiboats show 99"), "No tracked vehicle with id #99.");
    }

    @Test
    void tpAndRemove() throws Exception {
        // The target expected is the vehicle's block centre: 1000 and 0 become 1000.5 and 0.5.
        has(h.run("run Steve antiboats tp 2"), "* Steve teleported to world 1000.5 66.0 0.5");
        has(h.run("run Steve antiboats tp 99"), "[Steve] No tracked vehicle with id #99.");
        has(h.run("run console antiboats tp 1"), "Only a player can use this command.");

        // By default remove drops only the record, so no "* v2 removed" line appears and the
        // entity stays in the world.
        String out = h.run("run console antiboats remove 2", "run console antiboats show 2");
        has(out, "Removed record #2.", "No tracked vehicle with id #2.");
        lacks(out, "* v2 removed", "removed from the world");

        // With allow-entity-remove on after a reload, removing #1 also removes its entity; only
        // the destroyed #3 is left, hence Shown: 1.
        h.config("remove-command.allow-entity-remove", true);
        out = h.run("run console antiboats reload", "run console antiboats remove 1", "run console antiboats list all");
        has(out, "* v1 removed", "Removed record #1. The vehicle is removed from the world too where it is loaded.", "Shown: 1");
        // A second remove of the same id gets its own message, differing from show's.
        has(h.run("run console antiboats remove 1"), "No tracked vehicle with that id.");
    }

    @Test
    void saveAndReload() throws Exception {
        String uuid = h.console.player("Steve").getUniqueId().toString();
        // Records reach disk only on save, so the placer's UUID must be absent until the save
        // command runs.
        assertFalse(stored().contains(uuid), "placer stored before save");
        has(h.run("run console antiboats save"), "AntiBoats data saved.");
        assertTrue(stored().contains(uuid), "placer not stored by save");

        // After lang is set to ru, the reload reply itself comes in Russian.
        h.config("lang", "ru");
        has(h.run("run console antiboats reload"), "Конфигурация AntiBoats перезагружена.");
    }

    /** data.db with its write-ahead log, as text. */
    String stored() throws Exception {
        StringBuilder sb = new StringBuilder();
        for (String f : new String[] {"data.db", "data.db-wal"}) {
            File file = new File(h.dataFolder(), f);
            // ISO-8859-1 maps each byte to one character, so any bytes decode and the ASCII UUID
            // text survives; the -wal file is read too because SQLite in WAL mode can hold recent
            // writes there.
            if (file.exists()) sb.append(new String(Files.readAllBytes(file.toPath()), "ISO-8859-1"));
        }
        return sb.toString();
    }

    @Test
    void tabCompletion() {
        String user = h.run("tab Alex antiboats ");
        // Alex, with only antiboats.use, is offered the user subcommands; tp, remove, reload and
        // save are hidden.
        has(user, "gui menu help list near show user");
        lacks(user, "tp", "remove", "reload", "save");
        has(h.run("tab Steve antiboats "), "user tp remove reload save");
        // show completes record ids, the destroyed #3 included.
        has(h.run("tab console antiboats show "), "1 2 3");
        // user completes player names by prefix, ignoring case.
        String names = h.run("tab console antiboats user st");
        has(names, "Steve");
        lacks(names, "Alex");
    }

    @Test
    void permissionRefusals() {
        String denied = "[Bob] You do not have permission to do that.";
        // Without antiboats.use even list is refused.
        has(h.run("run Bob antiboats list"), denied);
        has(h.run("run Bob antiboats reload"), denied);
        has(h.run("run Alex antiboats list"), "[Alex] Shown: 2");
        // The refused remove leaves record 1 in place, as the follow-up show proves.
        has(h.run("run Alex antiboats remove 1", "run console antiboats show 1"),
                "[Alex] You do not have permission to do that.", "Placed by: Steve");
    }
}
