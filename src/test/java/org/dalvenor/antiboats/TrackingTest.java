/*
 * Checks how vehicles become records and how records follow them: placement is credited to the
 * clicking player only within the match time and distance, config switches turn off a vehicle type
 * or the crediting, position changes are stored only when the block changes, and the first
 * destruction wins. Items spilled from a broken vehicle keep a link to its record, so their
 * pickups are audited there even after stacks merge. Some tests fire Bukkit events directly, a
 * bare click or a second VehicleDestroyEvent, to reach cases the harness commands do not make.
 */
package org.dalvenor.antiboats;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.ChestBoat;
import org.bukkit.entity.Item;
import org.bukkit.entity.Vehicle;
import org.bukkit.entity.minecart.HopperMinecart;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.vehicle.VehicleDestroyEvent;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TrackingTest {
    // Boat v1 with DIAMOND x5 (slot 0) and GOLD_INGOT x1 (slot 1), hopper minecart v2; breaking v1 spills i1, i2.
    static final String[] SPILL = {"join Steve op", "join Alex", "place Steve OAK_CHEST_BOAT 10 64 10",
            "place - HOPPER_MINECART 30 64 30", "open Steve v1", "put Steve 0 DIAMOND 5", "put Steve 1 GOLD_INGOT 1",
            "close Steve", "break v1 Alex"};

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

    /**
     * Fires a right-click as Steve holding the item against a block without placing anything,
     * leaving a pending click that a later unowned placement nearby may match.
     */
    void click(String material, int x, int y, int z) {
        Bukkit.getPluginManager().callEvent(new PlayerInteractEvent(h.console.player("Steve"),
                new ItemStack(Material.valueOf(material)), Bukkit.getWorld("world").getBlockAt(x, y, z)));
    }

    /**
     * Finds the first entity of that class in the world; orElseThrow fails the test if there is
     * none.
     */
    Vehicle vehicle(Class<?> type) {
        return (Vehicle) Bukkit.getWorld("world").getEntities().stream().filter(type::isInstance).findFirst().orElseThrow();
    }

    @Test
    void placementIsCreditedToTheClickingPlayer() throws Exception {
        h = new ServerHarness(dir.toFile()).start();
        h.run("join Steve op", "place Steve OAK_CHEST_BOAT 10 64 10", "place - CHEST_MINECART 12 64 12",
                "place Steve OAK_CHEST_BOAT 2 62 2 water");
        String boat = show(1), cart = show(2);
        assertTrue(boat.contains("#1 ChestBoat") && boat.contains("Placed by: Steve"), boat);
        assertTrue(cart.contains("#2 StorageMinecart") && !cart.contains("Placed by"), "dispenser placement is unowned:\n" + cart);
        assertTrue(show(3).contains("Placed by: Steve"), "a boat placed on water (an air click) is credited too");
    }

    @Test
    void staleOrDistantClickLeavesTheVehicleUnowned() throws Exception {
        h = new ServerHarness(dir.toFile()).config("placement-attribution.match-seconds", 1).start();
        h.run("join Steve op");
        click("CHEST_MINECART", 10, 64, 10);
        // The 1.3-second wait passes the 1-second match-seconds, so the cart at the clicked block
        // is not credited.
        h.run("sleep 1.3", "place - CHEST_MINECART 10 64 10");
        click("CHEST_MINECART", 40, 64, 40);
        // The cart at 50,64,50 is too far from the click at 40,64,40; the one at 42,64,42 then
        // claims that still pending click.
        h.run("place - CHEST_MINECART 50 64 50", "place - CHEST_MINECART 42 64 42");
        assertFalse(show(1).contains("Placed by"), "a click older than match-seconds must not count");
        assertFalse(show(2).contains("Placed by"), "a click beyond match-radius-blocks must not count");
        assertTrue(show(3).contains("Placed by: Steve"), "the distant click stays pending for a vehicle near it");
    }

    @Test
    void switchedOffTypeAndAttributionRecordNothing() throws Exception {
        h = new ServerHarness(dir.toFile()).config("track.hopper-minecarts", false)
                .config("placement-attribution.enabled", false).start();
        // The hopper minecart makes no record, so the chest boat placed after it gets id 1.
        h.run("join Steve op", "place Steve HOPPER_MINECART 10 64 10", "place Steve OAK_CHEST_BOAT 20 64 20");
        String one = show(1);
        assertTrue(one.contains("#1 ChestBoat") && !one.contains("Placed by"), one);
        assertTrue(show(2).contains("No tracked vehicle with id #2"), "hopper minecarts are not tracked");
    }

    @Test
    void movementUpdatesThePositionOnlyAcrossBlocks() throws Exception {
        h = new ServerHarness(dir.toFile()).start();
        h.run("place - CHEST_MINECART 10 64 10", "move v1 20 64 20");
        String before = show(1);
        assertTrue(before.contains("Position: 20 64 20"), before);
        // 20.9, 64.5, 20.1 lie in block 20 64 20; the wait of over a second would make any stored
        // time differ, so identical output shows nothing was written.
        h.run("sleep 1.1", "move v1 20.9 64.5 20.1");
        assertEquals(before, show(1), "a move inside the same block must not touch the record (last seen)");
    }

    @Test
    void onlyTheFirstDestructionCountsWithItsPlayer() throws Exception {
        h = new ServerHarness(dir.toFile()).start();
        h.run("join Steve", "join Alex", "place - OAK_CHEST_BOAT 10 64 10", "place - CHEST_MINECART 20 64 20",
                "place - HOPPER_MINECART 30 64 30");
        // References are taken before the breaks so the later events can name the same entities.
        Vehicle boat = vehicle(ChestBoat.class), hopper = vehicle(HopperMinecart.class);
        h.run("break v1 Alex", "break v2");
        // A second destroy event, now by Steve, must not replace Alex as destroyer.
        Bukkit.getPluginManager().callEvent(new VehicleDestroyEvent(boat, h.console.player("Steve")));
        // a mob or TNT: not a player, so no destroyer
        Bukkit.getPluginManager().callEvent(new VehicleDestroyEvent(hopper,
                new Item("zombie", hopper.getLocation(), new ItemStack(Material.DIRT))));
        String one = show(1), two = show(2), three = show(3);
        assertTrue(one.contains("[DESTROYED]") && one.contains("Destroyed by: Alex"), one);
        assertTrue(two.contains("[DESTROYED]") && !two.contains("Destroyed by"), two);
        // Destruction by a non-player entity marks the record destroyed with no destroyer and no
        // SEVERE error.
        assertTrue(three.contains("[DESTROYED]") && !three.contains("Destroyed by") && !h.printed().contains("SEVERE"),
                h.printed());
    }

    @Test
    void spilledItemsAuditTheirPickup() throws Exception {
        h = new ServerHarness(dir.toFile()).start();
        // Breaking v1 spills the diamonds as i1 and the gold as i2.
        assertTrue(h.run(SPILL).contains("i1 DIAMOND x5"));
        // Steve's DIRT drop, i3, was never in a vehicle, so Alex picking it up must not reach
        // record 1.
        h.run("pickup Alex i1", "hopperpickup v2 i2", "drop Steve DIRT 1", "pickup Alex i3");
        String out = show(1);
        assertTrue(out.contains("Alex: [+PICKUP DIAMOND x5]"), out);
        // Pickups are logged on record 1 with a PICKUP marker, credited to Alex or to HOPPER.
        assertTrue(out.contains("HOPPER: [+PICKUP GOLD_INGOT x1]"), out);
        assertFalse(out.contains("DIRT"), "an untagged item audits nothing:\n" + out);
    }

    @Test
    void mergesKeepTheRecordAndDropperTags() throws Exception {
        h = new ServerHarness(dir.toFile()).start();
        h.run(SPILL);
        // spilled i1 merges into Steve's drop i3; Steve's drop i4 merges into spilled i2
        h.run("drop Steve DIAMOND 3", "merge i1 i3", "pickup Alex i3",
                "drop Steve GOLD_INGOT 2", "merge i4 i2", "hopperpickup v2 i2");
        String out = show(1);
        // The merged stack keeps the spilled record's tag, so Alex's pickup logs 5 + 3 = 8
        // diamonds.
        assertTrue(out.contains("Alex: [+PICKUP DIAMOND x8]"), out);
        // Steve's two gold merged into the spilled one make three, and the hopper pickup is
        // credited to Steve as dropper.
        assertTrue(out.contains("Steve: [+PICKUP GOLD_INGOT x3]"), out);
    }

    @Test
    void pickupIsNotAuditedWhileAuditingIsOff() throws Exception {
        h = new ServerHarness(dir.toFile()).config("inventory-log.audit-enabled", false).start();
        h.run(SPILL);
        h.run("pickup Alex i1", "hopperpickup v2 i2");
        h.stop();
        // The restart with auditing back on shows that no pickup from the earlier run was logged.
        h = new ServerHarness(dir.toFile()).config("inventory-log.audit-enabled", true).start();
        String out = show(1);
        assertFalse(out.contains("PICKUP"), "pickups made while auditing was off must not be in the change log:\n" + out);
    }
}
