/*
 * Tests ItemCodec's helpers together with the plug-in's persistence and language handling. The
 * first test builds per-slot change lines from two slot maps. The second saves a chest-boat record
 * through both the SQLite and YAML stores, reloads it into a fresh TrackerService, and checks that
 * its hash, slots and totals are unchanged. The third checks English fallback for missing
 * translation keys and unknown language codes. The last two tests start a ServerHarness on a
 * temporary folder and keep it in a field, so stop() after each test shuts it down even when an
 * assertion fails.
 */
package org.dalvenor.antiboats.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;
import org.dalvenor.antiboats.ServerHarness;
import org.dalvenor.antiboats.model.TrackedRecord;
import org.dalvenor.antiboats.service.DataStore;
import org.dalvenor.antiboats.service.SqliteStore;
import org.dalvenor.antiboats.service.TrackerService;
import org.dalvenor.antiboats.service.YamlStore;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UtilTest {
    @TempDir
    Path dir;
    ServerHarness h;

    @AfterEach
    void stop() {
        // The null check is needed because the delta-lines test never starts a harness.
        if (h != null) h.stop();
    }

    private static ItemStack stack(Material m, int amount) {
        return new ItemStack(m, amount);
    }

    @Test
    void deltaLinesGiveAddRemoveAndReplaceInSlotOrderUpToMax() {
        // Slots 3 and 4 appear in both maps, slot 5 only before and slot 6 only after. Together
        // they cover a shrink, a swap of material, a removal and an addition.
        Map<Integer, ItemStack> before = new TreeMap<>(Map.of(3, stack(Material.DIAMOND, 5),
                4, stack(Material.IRON_INGOT, 2), 5, stack(Material.DIRT, 1)));
        Map<Integer, ItemStack> after = new TreeMap<>(Map.of(3, stack(Material.DIAMOND, 3),
                4, stack(Material.GOLD_INGOT, 2), 6, stack(Material.COBBLESTONE, 7)));
        // Tracing the maps: slot 3 falls from 5 to 3 diamonds, which gives -DIAMOND x2. Slot 4
        // swaps iron for gold, so the old stack is removed before the new one is added. Slot 5
        // empties and slot 6 fills. The lines come out in slot order.
        assertEquals(List.of("-DIAMOND x2 @3", "-IRON_INGOT x2 @4", "+GOLD_INGOT x2 @4", "-DIRT x1 @5",
                "+COBBLESTONE x7 @6"), ItemCodec.humanSlotDeltaLines(before, after, 40));
        // A stack that grows from 3 to 5 gives a single +2 line rather than a remove and an add.
        // Plain Map.of maps work here too.
        assertEquals(List.of("+DIAMOND x2 @3"), ItemCodec.humanSlotDeltaLines(Map.of(3, stack(Material.DIAMOND, 3)),
                Map.of(3, stack(Material.DIAMOND, 5)), 40));
        // The last argument caps the list, so with 2 only two of the five lines come back.
        assertEquals(2, ItemCodec.humanSlotDeltaLines(before, after, 2).size());
    }

    @Test
    void snapshotSurvivesBothStoresWithItsHash() throws Exception {
        h = new ServerHarness(dir.toFile()).start();
        JavaPlugin plugin = h.console.getPlugin();
        Inventory inv = Bukkit.createInventory(null, 27, "test");
        // The display name and lore make the encoding carry item meta, not just material and
        // amount.
        ItemStack named = stack(Material.DIAMOND, 5);
        ItemMeta meta = named.getItemMeta();
        meta.setDisplayName("Loot");
        meta.setLore(List.of("first", "second"));
        named.setItemMeta(meta);
        inv.setItem(3, named);
        inv.setItem(10, stack(Material.IRON_INGOT, 64));

        TrackedRecord r = new TrackedRecord();
        r.id = 7;
        r.entityUuid = UUID.randomUUID();
        r.type = "ChestBoat";
        r.world = "world";
        r.inventoryEntries = ItemCodec.encodeInventory(inv);
        // The hash is taken before any store sees the entries, so the later comparison catches any
        // change made by a round trip.
        r.inventoryHash = ItemCodec.hashEntries(r.inventoryEntries);
        TrackerService source = new TrackerService(plugin);
        source.importRecord(r);

        // Each store writes the source's records, then loads them into a new TrackerService and is
        // closed before the loaded copy is checked. The store's class name labels any failing
        // assertion.
        for (DataStore store : List.of(new SqliteStore(plugin), new YamlStore(plugin))) {
            store.saveFrom(source, true);
            TrackerService loaded = new TrackerService(plugin);
            store.loadInto(loaded);
            store.close();
            List<Map<String, Object>> entries = loaded.getById(7).inventoryEntries;
            String name = store.getClass().getSimpleName();
            assertEquals(r.inventoryHash, ItemCodec.hashEntries(entries), name);
            assertEquals(ItemCodec.itemsBySlotFromInventory(inv), ItemCodec.itemsBySlotFromEntries(entries), name);
            // The named diamond stack is keyed by itemKey, while the plain iron stack is keyed by
            // its material name, as the expected map shows.
            assertEquals(Map.of(ItemCodec.itemKey(named), 5, "IRON_INGOT", 64), ItemCodec.aggregateFromEntries(entries), name);
        }
    }

    @Test
    void languageFallsBackToEnglishForMissingKeysAndUnknownCodes() throws Exception {
        // The Russian file sits where the plug-in reads languages from and defines only the
        // "saved" key.
        File ru = new File(dir.toFile(), "plugins/AntiBoats/lang/ru.yml");
        ru.getParentFile().mkdirs();
        Files.writeString(ru.toPath(), "saved: \"Сохранено.\"\n");
        h = new ServerHarness(dir.toFile()).config("lang", "ru").start();
        String out = h.run("run console antiboats save", "run console antiboats show 42");
        assertTrue(out.contains("Сохранено."), out);
        // The "show" message has no Russian entry, so the English text must appear with #42 filled
        // into its placeholder.
        assertTrue(out.contains("No tracked vehicle with id #42."), "missing key and placeholder: " + out);
        // Stopping here lets the second harness reuse the field, so stop() after the test only has
        // the second one left to stop.
        h.stop();

        h = new ServerHarness(dir.toFile()).config("lang", "xx").start();
        out = h.run("run console antiboats save");
        // The warning is read from everything the harness printed, not just the command output.
        assertTrue(h.printed().contains("[WARNING] [AntiBoats] Unknown language 'xx', falling back to en."), h.printed());
        assertTrue(out.contains("AntiBoats data saved."), out);
    }
}
