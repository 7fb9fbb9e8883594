/*
 * Shows a paged chest menu of the players who appear as placers on tracked records, one head per
 * player with active and destroyed counts, and opens the boat list filtered to that player on
 * click. The constructor builds the player list once from the tracker, computes the page count and
 * clamps the requested page, so buildInventory and onClick index the same snapshot. The top five
 * rows hold up to 45 heads and the bottom row holds the back, previous, info and next controls.
 * Paging asks the manager to open the neighbouring page.
 */
package org.dalvenor.antiboats.gui;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.dalvenor.antiboats.model.TrackedRecord;
import org.dalvenor.antiboats.util.Text;

public final class PlayerSelectGui extends GuiManager.GuiHolder {
    /**
     * Five rows of nine, so slots 0 to 44 map straight to positions within the page.
     */
    private static final int ITEMS_PER_PAGE = 45;
    /**
     * The bottom row of the 54-slot inventory starts at slot 45; back sits in its first slot, with
     * previous, info and next at its centre.
     */
    private static final int SLOT_BACK = 45;
    private static final int SLOT_PREV = 48;
    private static final int SLOT_INFO = 49;
    private static final int SLOT_NEXT = 50;

    private final List<PlayerStats> players;
    private final int page;
    private final int totalPages;

    public PlayerSelectGui(GuiManager manager, Player viewer, int page) {
        super(manager, viewer);
        this.players = collectPlayers();
        // Worked example: 46 players gives ceil(46/45) = 2 pages; 0 players gives 0, which is
        // raised to 1 so an empty list still reads page 1 of 1.
        this.totalPages = Math.max(1, (int) Math.ceil(players.size() / (double) ITEMS_PER_PAGE));
        // An out-of-range request is pulled into range: page 5 with 2 pages becomes 1, and -1
        // becomes 0.
        this.page = Math.max(0, Math.min(page, totalPages - 1));
    }

    @Override
    public Inventory buildInventory() {
        createInventory(54, manager.getLang().tr(
                "gui.player-select-title",
                Map.of("page", String.valueOf(page + 1), "pages", String.valueOf(totalPages))
        ));
        // Row 5 is the bottom row, counted from 0; its filler is overwritten by the controls set
        // below.
        fillRow(5, filler());

        if (players.isEmpty()) {
            // Slot 22 is the centre of the top five rows (row 2, column 4).
            inventory.setItem(22, item(Material.BARRIER, manager.getLang().raw("gui.empty-players")));
        } else {
            drawPlayers();
        }

        inventory.setItem(SLOT_BACK, item(Material.DARK_OAK_DOOR, manager.getLang().raw("gui.back-menu")));
        // The arrow is drawn only when an earlier page exists; onClick repeats the same test, so
        // on page 0 a click in this slot falls through to the bottom-row guard and does nothing.
        if (page > 0) {
            inventory.setItem(SLOT_PREV, item(Material.ARROW, manager.getLang().raw("gui.prev-page")));
        }
        inventory.setItem(SLOT_INFO, item(Material.PAPER, manager.getLang().tr(
                "gui.page-info",
                Map.of(
                        "page", String.valueOf(page + 1),
                        "pages", String.valueOf(totalPages),
                        "total", String.valueOf(players.size())
                )
        )));
        if (page < totalPages - 1) {
            inventory.setItem(SLOT_NEXT, item(Material.ARROW, manager.getLang().raw("gui.next-page")));
        }
        return inventory;
    }

    @Override
    public void onClick(int slot, ItemStack item, boolean shift, boolean rightClick) {
        if (slot == SLOT_BACK) {
            manager.openMainMenu(viewer);
            return;
        }
        if (slot == SLOT_PREV && page > 0) {
            manager.openPlayerSelect(viewer, page - 1);
            return;
        }
        if (slot == SLOT_NEXT && page < totalPages - 1) {
            manager.openPlayerSelect(viewer, page + 1);
            return;
        }
        // Remaining bottom-row slots, including the info slot and an arrow slot on an edge page,
        // are ignored.
        if (slot >= ITEMS_PER_PAGE) {
            return;
        }
        // Worked example: page 1, slot 3 gives index 48; on a partly filled last page, empty slots
        // map past the list end and are ignored.
        int index = page * ITEMS_PER_PAGE + slot;
        if (index >= players.size()) {
            return;
        }
        PlayerStats stats = players.get(index);
        // The boat list opens on its first page and is filtered by the player's name, not UUID.
        manager.openBoatList(viewer, BoatListGui.Filter.BY_PLAYER, 0, stats.name());
    }

    private void drawPlayers() {
        // Worked example: 100 players on page 2 gives start 90 and end 100, filling slots 0 to 9.
        int start = page * ITEMS_PER_PAGE;
        int end = Math.min(start + ITEMS_PER_PAGE, players.size());
        for (int i = start; i < end; i++) {
            inventory.setItem(i - start, playerItem(players.get(i)));
        }
    }

    private ItemStack playerItem(PlayerStats stats) {
        ItemStack head = new ItemStack(Material.PLAYER_HEAD);
        ItemMeta meta = head.getItemMeta();
        // The skull owner is set only when a UUID was recorded; otherwise the head keeps its
        // default look.
        if (meta instanceof SkullMeta skullMeta && stats.uuid() != null) {
            skullMeta.setOwningPlayer(Bukkit.getOfflinePlayer(stats.uuid()));
        }
        if (meta != null) {
            // The name passes through Text.safe before the hex colour prefix is applied.
            meta.setDisplayName(colorize("&#FDE68A" + Text.safe(stats.name())));
            meta.setLore(List.of(
                    colorize(manager.getLang().tr("gui.stat-active", "count", String.valueOf(stats.active()))),
                    colorize(manager.getLang().tr("gui.stat-destroyed", "count", String.valueOf(stats.destroyed()))),
                    colorize("&8"),
                    colorize(manager.getLang().raw("gui.click-open"))
            ));
            head.setItemMeta(meta);
        }
        return head;
    }

    private List<PlayerStats> collectPlayers() {
        Map<String, PlayerCounter> counters = new HashMap<>();
        // Each record from the tracker's sorted list is folded into a per-player counter.
        for (TrackedRecord r : manager.getTracker().listSorted(true)) {
            // Records with no placer name are skipped, so unattributed vehicles never produce a
            // head.
            if (r.placerName == null || r.placerName.isBlank()) {
                continue;
            }
            // Grouping ignores case: "Steve" and "steve" share one counter, whose name ends up as
            // the spelling on the last record seen.
            String key = r.placerName.toLowerCase(Locale.ROOT);
            PlayerCounter counter = counters.computeIfAbsent(key, ignored -> new PlayerCounter(r.placerName));
            counter.name = r.placerName;
            // A record with no UUID does not erase one already taken from an earlier record of the
            // same player.
            if (r.placerUuid != null) {
                counter.uuid = r.placerUuid;
            }
            if (r.destroyed) {
                counter.destroyed++;
            } else {
                counter.active++;
            }
        }

        List<PlayerStats> result = new ArrayList<>();
        for (PlayerCounter counter : counters.values()) {
            result.add(new PlayerStats(counter.name, counter.uuid, counter.active, counter.destroyed));
        }
        // Highest total first, ties by name in plain String order: A with 3+1 and B with 2+2 both
        // total 4, so A comes before B.
        result.sort(Comparator.comparingInt(PlayerStats::total).reversed()
                .thenComparing(PlayerStats::name));
        return result;
    }

    /**
     * Mutable accumulator used only while collectPlayers groups records.
     */
    private static final class PlayerCounter {
        private String name;
        private UUID uuid;
        private int active;
        private int destroyed;

        private PlayerCounter(String name) {
            this.name = name;
        }
    }

    /**
     * Immutable per-player result; total is the sort key.
     */
    private record PlayerStats(String name, UUID uuid, int active, int destroyed) {
        private int total() {
            return active + destroyed;
        }
    }
}
