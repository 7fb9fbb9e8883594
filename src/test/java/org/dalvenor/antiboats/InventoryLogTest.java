/*
 * Checks how inventory changes reach the change log printed by "antiboats show": a player's
 * open-to-close session becomes one entry holding only what changed since opening, while hopper
 * moves and hopper pickups become entries credited to HOPPER or to the player who dropped the
 * item. Untracked vehicle types and switched-off logging must leave nothing behind. Each test
 * starts its own harness, some after config changes, so stop must cope with a test that never
 * started one.
 */
package org.dalvenor.antiboats;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.ChestBoat;
import org.bukkit.entity.Vehicle;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class InventoryLogTest {
    @TempDir
    Path dir;
    ServerHarness h;

    @AfterEach
    void stop() {
        if (h != null) h.stop();
    }

    String show(int id) {
        return h.run("run console antiboats show " + id);
    }

    @Test
    void playerSessionIsOneEntryAfterTheOpenBaseline() throws Exception {
        h = new ServerHarness(dir.toFile()).start();
        // The hopper puts four iron ingots into slot 0 before Steve opens the boat, giving a
        // HOPPER entry of its own.
        h.run("join Steve op", "place Steve OAK_CHEST_BOAT 10 64 10", "hopper v1 IRON_INGOT 4");
        Vehicle boat = (Vehicle) Bukkit.getWorld("world").getEntities().stream()
                .filter(e -> e instanceof ChestBoat).findFirst().orElseThrow();
        // DIRT set straight through the Bukkit API fires no event; since Steve opens after it,
        // DIRT is in his baseline and absent from his entry.
        boat.getInventory().setItem(8, new ItemStack(Material.DIRT, 1)); // a change no event reported
        h.run("open Steve v1", "put Steve 3 DIAMOND 5", "take Steve 0", "close Steve");
        String out = show(1);
        assertTrue(out.contains("HOPPER: [+IRON_INGOT x4 @0]"), out);
        // Steve's one entry holds both his take from slot 0 and his put into slot 3.
        assertTrue(out.contains("Steve: [-IRON_INGOT x4 @0, +DIAMOND x5 @3]"),
                "one entry with Steve's changes only (DIRT predates his opening):\n" + out);
    }

    @Test
    void hopperMoveIsAuditedAfterTheMove() throws Exception {
        h = new ServerHarness(dir.toFile()).start();
        // "-" places the minecart with no player; the hopper move must show both in the contents
        // and in the log.
        h.run("place - CHEST_MINECART 10 64 10", "hopper v1 IRON_INGOT 4");
        String out = show(1);
        assertTrue(out.contains("IRON_INGOT x4 (slot 0)") && out.contains("HOPPER: [+IRON_INGOT x4 @0]"), out);
    }

    @Test
    void hopperPickupNamesTheDropperElseHopper() throws Exception {
        h = new ServerHarness(dir.toFile()).start();
        // Steve's dropped diamonds i1 are credited to him when the hopper minecart takes them;
        // gold spilled from the broken v2 has no dropper, so that pickup is credited to HOPPER and
        // lands in slot 1.
        h.run("join Steve", "place - HOPPER_MINECART 10 64 10", "drop Steve DIAMOND 3", "hopperpickup v1 i1",
                "place - CHEST_MINECART 20 64 20", "hopper v2 GOLD_INGOT 2", "break v2", "hopperpickup v1 i2");
        String out = show(1);
        assertTrue(out.contains("Steve: [+DIAMOND x3 @0]"), out);
        assertTrue(out.contains("HOPPER: [+GOLD_INGOT x2 @1]"), out);
    }

    @Test
    void untrackedVehicleIsLeftAlone() throws Exception {
        // With chest boats not tracked, the whole sequence must leave no record and log no SEVERE
        // error.
        h = new ServerHarness(dir.toFile()).config("track.chest-boats", false).start();
        String out = h.run("join Steve op", "place Steve OAK_CHEST_BOAT 10 64 10", "open Steve v1",
                "put Steve 0 DIAMOND 5", "close Steve", "hopper v1 IRON_INGOT 4", "break v1 Steve",
                "run console antiboats list all");
        assertTrue(out.contains("Shown: 0") && !out.contains("SEVERE"), out);
    }

    @Test
    void disabledLoggingAuditsNothing() throws Exception {
        h = new ServerHarness(dir.toFile()).config("inventory-log.enabled", false).start();
        h.run("join Steve op", "place Steve OAK_CHEST_BOAT 10 64 10", "open Steve v1",
                "put Steve 0 DIAMOND 5", "close Steve", "hopper v1 IRON_INGOT 4");
        h.stop();
        // The second run, with logging on, reads what the first stored: the placer is kept but
        // contents and change log stay empty.
        h = new ServerHarness(dir.toFile()).config("inventory-log.enabled", true).start();
        String out = show(1);
        assertTrue(out.contains("Placed by: Steve") && out.contains("Contents: empty")
                && out.contains("Change log: empty"), out);
    }
}
