/*
 * Opens the plug-in's menus as players and checks the screen dumps after clicks given by slot
 * number. start builds one active and one destroyed record: Steve's chest boat #1 with five
 * diamonds in slot 3, and Alex's chest minecart #2, which Steve breaks. The tests walk from the
 * main menu to lists, vehicle info, contents, history, players and settings, and check that
 * deleting needs a confirming click. The last test calls InventoryAuditView.currentStackLines
 * directly on a hand-built TrackedRecord to pin down how change-log entries are matched to the
 * stack in a slot.
 */
package org.dalvenor.antiboats;

import static org.dalvenor.antiboats.CommandTest.has;
import static org.dalvenor.antiboats.CommandTest.lacks;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.dalvenor.antiboats.gui.InventoryAuditView;
import org.dalvenor.antiboats.model.TrackedRecord;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The menus as a player reaches them, clicks fired by the console. */
class GuiTest {
    @TempDir Path dir;
    ServerHarness h;

    @BeforeEach
    void start() throws Exception {
        h = new ServerHarness(dir.toFile()).start();
        h.run("join Steve op", "join Alex antiboats.use",
                "place Steve OAK_CHEST_BOAT 10 64 10", "open Steve v1", "put Steve 3 DIAMOND 5", "close Steve",
                "place Alex CHEST_MINECART 1000 64 0", "break v2 Steve");
    }

    @AfterEach
    void stop() {
        h.stop();
    }

    @Test
    void mainListInfoContentsHistory() {
        // The summary counts players over both records (Steve and Alex), and slot 22 holds the
        // Settings comparator because Steve is op.
        has(h.run("run Steve antiboats", "screen Steve"), "== AntiBoats",
                "Active: 1 | Destroyed: 1 | Players: 2 | Total: 2", "22 COMPARATOR x1 Settings");
        // Slot 11 opens the vehicle list with the all filter.
        has(h.run("click Steve 11", "screen Steve"), "== Vehicles: all (1/1)", "#1 ChestBoat", "#2 StorageMinecart");
        // Slot 47 steps the filter from all to active, then to destroyed; a further click moves
        // off destroyed so slot 0 holds #1 again.
        String out = h.run("click Steve 47", "screen Steve");
        has(out, "== Vehicles: active (1/1)", "#1 ChestBoat");
        lacks(out, "#2 ");
        out = h.run("click Steve 47", "screen Steve");
        // The destroyed chest minecart shows at slot 0 with its CHEST_MINECART icon.
        has(out, "== Vehicles: destroyed (1/1)", "0 CHEST_MINECART x1 #2 StorageMinecart");
        lacks(out, "#1 ");
        has(h.run("click Steve 47", "click Steve 0", "screen Steve"), "== Vehicle #1", "Name: Steve");
        // From the info screen, slot 24 opens the contents, each stack followed by the change-log
        // lines that account for it, here Steve's +5.
        has(h.run("click Steve 24", "screen Steve"), "== Contents of #1", "3 DIAMOND x5 | Stack history: | +5 Steve ");
        has(h.run("click Steve 48", "screen Steve"), "== History of #1 (1/1)", " Steve | +DIAMOND x5 @3");
        // Slot 48 opened the history and slot 45 goes back to the vehicle info.
        has(h.run("click Steve 45", "screen Steve"), "== Vehicle #1");
    }

    @Test
    void playerSelectOpensThatPlayersList() {
        // Slot 15 lists players, Alex at slot 0 before Steve at slot 1; Steve's counts cover only
        // what he placed, so breaking #2 does not count as his.
        has(h.run("run Steve antiboats", "click Steve 15", "screen Steve"), "== Players (1/1)",
                "0 PLAYER_HEAD x1 Alex", "1 PLAYER_HEAD x1 Steve | Active: 1 | Destroyed: 0");
        // Choosing Steve opens a list limited to his vehicles, so Alex's #2 is left out.
        String out = h.run("click Steve 1", "screen Steve");
        has(out, "== Steve: all (1/1)", "#1 ChestBoat");
        lacks(out, "#2 ");
    }

    @Test
    void settingsOnlyForAdminsAndLanguageSwitch() {
        // For Alex, without op, slot 22 is empty and clicking it leaves the main menu as it was.
        String out = h.run("run Alex antiboats", "click Alex 22", "screen Alex");
        has(out, "== AntiBoats");
        lacks(out, "COMPARATOR", "settings");
        has(h.run("run Steve antiboats", "click Steve 22", "screen Steve"), "== AntiBoats: settings", "Current: en");
        // Slot 14 switches the language at once: the chat reply and the menu titles are both in
        // Russian.
        has(h.run("click Steve 14", "screen Steve"), "[Steve] Язык переключён на ru.", "== AntiBoats: настройки",
                "Текущий: ru");
    }

    @Test
    void deleteNeedsShiftOrRightClick() {
        h.run("run Steve antiboats", "click Steve 11", "click Steve 0");
        // A plain left click on slot 41 only asks for confirmation, and record 1 is still there.
        has(h.run("click Steve 41", "run console antiboats show 1"),
                "[Steve] Shift-click or right-click the button again to confirm the deletion.", "Placed by: Steve");
        // A right click deletes the record and returns to the list; under the default config the
        // world entity stays, so no "* v1 removed" line appears.
        String out = h.run("click Steve 41 right", "screen Steve", "run console antiboats show 1");
        has(out, "[Steve] Removed record #1.", "== Vehicles: all (1/1)", "No tracked vehicle with id #1.");
        lacks(out, "* v1 removed");
    }

    @Test
    void openLiveContainerLeavesTheMenu() {
        h.run("run Steve antiboats", "click Steve 11", "click Steve 0");
        // Slot 39 opens the vehicle's real inventory rather than a menu.
        has(h.run("click Steve 39", "screen Steve"), "== ChestBoat", "3 DIAMOND x5");
        // No longer a menu: the click puts the item in the real inventory.
        has(h.run("put Steve 0 GOLD_INGOT 2", "screen Steve"), "0 GOLD_INGOT x2");
    }

    @Test
    void menuChangesAndOwnInventoryClicks() {
        h.run("run Steve antiboats", "click Steve 11");
        has(h.run("put Steve 60 DIAMOND 1", "screen Steve"), "== Vehicles: all (1/1)");
        // Slot 60 lies outside the menu, in Steve's own inventory; the test expects that put to be
        // cancelled, leaving item 6 of his inventory empty.
        assertNull(h.console.player("Steve").getInventory().getItem(6), "click in own inventory not cancelled");
        // main -> list -> info: the click after two menu changes still reaches the screen
        has(h.run("click Steve 0", "click Steve 24", "screen Steve"), "== Contents of #1");
    }

    @Test
    void currentStackLinesCoverTheAmountAtTheSlot() {
        TrackedRecord r = new TrackedRecord();
        // Three entries at times 1000, 2000 and 3000: Ann +5 at slot 3, Bob +1 at slot 4, Cid +3
        // at slot 3.
        r.audit = List.of(entry(1000, "Ann", "+DIAMOND x5 @3"), entry(2000, "Bob", "+DIAMOND x1 @4"),
                entry(3000, "Cid", "+DIAMOND x3 @3"));
        // For six diamonds in slot 3 the lines go newest first: Cid's +3 covers 3 and Ann's +5
        // covers the other 3, so two lines and Bob's slot 4 entry is skipped.
        List<String> six = lines(r, "DIAMOND", 3, 6);
        assertEquals(2, six.size(), six.toString());
        assertTrue(six.get(0).startsWith("+3 Cid ") && six.get(1).startsWith("+5 Ann "), six.toString());
        // For three diamonds Cid's entry covers it alone; the first six characters keep only the
        // amount and name.
        assertEquals(List.of("+3 Cid"), lines(r, "DIAMOND", 3, 3).stream().map(l -> l.substring(0, 6)).toList());
        // A material or slot with no matching entry gives just the fallback line passed in, here
        // "?".
        assertEquals(List.of("?"), lines(r, "GOLD_INGOT", 3, 1));
        assertEquals(List.of("?"), lines(r, "DIAMOND", 5, 1));
    }

    static Map<String, Object> entry(long time, String who, String change) {
        // Uses the map keys the view reads; each change string has the form sign, material, xN,
        // @slot.
        return Map.of("time", time, "source", "PLAYER", "actorName", who, "changes", List.of(change));
    }

    static List<String> lines(TrackedRecord r, String material, int slot, int amount) {
        // Strips the &#RRGGBB hex colour codes that Text.colorize would convert, so assertions
        // compare plain text.
        return InventoryAuditView.currentStackLines(r, material, slot, amount, "?").stream()
                .map(l -> l.replaceAll("&#\\w{6}", "")).toList();
    }
}
