/*
 * Builds a paged list of tracked records, filtered first by status (active, destroyed or all) and
 * then by scope: everything, records near the viewer, or records whose placer name matches a given
 * player. The constructor computes the filtered list, the page count and a clamped page number
 * once. buildInventory draws up to 45 records in the top five rows and the controls in the bottom
 * row. onClick maps a clicked slot back to a list index. Each navigation click opens a new list
 * through the manager with the changed filter or page instead of changing this one.
 */
package org.dalvenor.antiboats.gui;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.dalvenor.antiboats.model.TrackedRecord;
import org.dalvenor.antiboats.util.Text;
import org.dalvenor.antiboats.util.VehicleTypes;

public final class BoatListGui extends GuiManager.GuiHolder {
    /**
     * 45 slots are five rows of nine. The bottom row, slots 45–53, holds the controls, so the
     * record grid and the control slots never overlap.
     */
    private static final int ITEMS_PER_PAGE = 45;
    private static final int SLOT_BACK = 45;
    private static final int SLOT_FILTER = 47;
    private static final int SLOT_PREV = 48;
    private static final int SLOT_INFO = 49;
    private static final int SLOT_NEXT = 50;

    /**
     * Scope filter applied after the status filter; BY_PLAYER uses playerFilter as the name to
     * match.
     */
    public enum Filter {
        ALL,
        NEAR,
        BY_PLAYER
    }

    /**
     * The status filter cycles ACTIVE, DESTROYED, ALL through nextStatusFilter, one step on each
     * click of the filter slot.
     */
    public enum StatusFilter {
        ACTIVE,
        DESTROYED,
        ALL
    }

    private final Filter filter;
    private final StatusFilter statusFilter;
    private final String playerFilter;
    private final List<TrackedRecord> records;
    private final int page;
    private final int totalPages;

    public BoatListGui(GuiManager manager, Player viewer, Filter filter, StatusFilter statusFilter, int page, String playerFilter) {
        super(manager, viewer);
        this.filter = filter;
        this.statusFilter = statusFilter;
        this.playerFilter = playerFilter;
        // filterRecords reads filter, statusFilter, playerFilter and the viewer, so these must be
        // assigned first. page is not used there and is set afterwards.
        this.records = filterRecords();
        // An empty list still gives one page. For example, 0 records give max(1, 0) = 1, 46
        // records give ceil(1.02) = 2, and 90 records give exactly 2.
        this.totalPages = Math.max(1, (int) Math.ceil(records.size() / (double) ITEMS_PER_PAGE));
        // Clamps the requested page into range. For example, asking for page 5 when there are 2
        // pages shows page index 1, and a negative request shows page 0.
        this.page = Math.max(0, Math.min(page, totalPages - 1));
    }

    @Override
    public Inventory buildInventory() {
        createInventory(54, title());
        // Only row 5, the control row, is filled; unused record slots above it stay empty.
        fillRow(5, filler());
        if (records.isEmpty()) {
            // Slot 22 is the centre of the five-row record area.
            inventory.setItem(22, item(Material.BARRIER, manager.getLang().raw("gui.empty-list")));
        } else {
            drawRecords();
        }
        inventory.setItem(SLOT_BACK, item(Material.DARK_OAK_DOOR, manager.getLang().raw("gui.back-menu")));
        inventory.setItem(SLOT_FILTER, statusFilterItem());
        // Prev and next appear only when there is a page in that direction. onClick repeats the
        // same bounds, because otherwise those slots hold filler.
        if (page > 0) {
            inventory.setItem(SLOT_PREV, item(Material.ARROW, manager.getLang().raw("gui.prev-page")));
        }
        inventory.setItem(SLOT_INFO, item(Material.PAPER, manager.getLang().tr("gui.page-info", Map.of(
                "page", String.valueOf(page + 1),
                "pages", String.valueOf(totalPages),
                "total", String.valueOf(records.size())
        ))));
        if (page < totalPages - 1) {
            inventory.setItem(SLOT_NEXT, item(Material.ARROW, manager.getLang().raw("gui.next-page")));
        }
        return inventory;
    }

    @Override
    public void onClick(int slot, ItemStack item, boolean shift, boolean right) {
        if (slot == SLOT_BACK) {
            manager.openMainMenu(viewer);
            return;
        }
        if (slot == SLOT_FILTER) {
            // Changing the status filter goes back to page 0, since the new list can have a
            // different number of pages.
            manager.openBoatList(viewer, filter, nextStatusFilter(), 0, playerFilter);
            return;
        }
        if (slot == SLOT_PREV && page > 0) {
            manager.openBoatList(viewer, filter, statusFilter, page - 1, playerFilter);
            return;
        }
        if (slot == SLOT_NEXT && page < totalPages - 1) {
            manager.openBoatList(viewer, filter, statusFilter, page + 1, playerFilter);
            return;
        }
        // Slots 0–44 map to list positions; for example, page 2 and slot 10 give index 100. The
        // size check covers the partly filled last page.
        if (slot < ITEMS_PER_PAGE) {
            int index = page * ITEMS_PER_PAGE + slot;
            if (index < records.size()) {
                manager.openBoatInfo(viewer, records.get(index).id);
            }
        }
    }

    private void drawRecords() {
        int start = page * ITEMS_PER_PAGE;
        int end = Math.min(start + ITEMS_PER_PAGE, records.size());
        // A shorter date and time format than the detail screen, to keep each list entry compact.
        SimpleDateFormat df = new SimpleDateFormat("dd.MM.yy HH:mm");
        for (int i = start; i < end; i++) {
            TrackedRecord record = records.get(i);
            // i - start rebases the list index onto slot 0 of the current page.
            inventory.setItem(i - start, recordItem(record, df));
        }
    }

    private ItemStack recordItem(TrackedRecord record, SimpleDateFormat df) {
        List<String> lore = new ArrayList<>();
        lore.add("&#94A3B8" + manager.getLang().raw("gui.coordinates") + ": &#86EFAC" + record.world + " " + record.x + " " + record.y + " " + record.z);
        lore.add("&#94A3B8" + manager.getLang().raw("gui.owner") + ": &#F8FAFC" + valueOrUnknown(record.placerName));
        lore.add("&#94A3B8" + manager.getLang().raw("gui.contents") + ": &#FDE68A" + inventorySize(record));
        if (record.lastSeenMillis > 0) {
            lore.add("&#94A3B8" + manager.getLang().raw("gui.last-seen") + ": &#F8FAFC" + df.format(new Date(record.lastSeenMillis)));
        }
        // The destroyer line appears only for destroyed records that have a known destroyer name.
        if (record.destroyed && record.destroyerName != null) {
            lore.add("&#FCA5A5" + manager.getLang().raw("gui.destroyed-by") + ": &#F8FAFC" + Text.safe(record.destroyerName));
        }
        lore.add("&8");
        lore.add(manager.getLang().raw("gui.click-details"));
        String status = record.destroyed
                ? "&#FCA5A5" + manager.getLang().raw("gui.status-destroyed")
                : "&#86EFAC" + manager.getLang().raw("gui.status-active");
        return item(VehicleTypes.iconFor(record.type), "&#F8FAFC#" + record.id + " &#CBD5E1" + record.type + " " + status, lore);
    }

    private List<TrackedRecord> filterRecords() {
        // Filtering only drops records and never reorders them, so the list keeps the tracker's
        // sorted order.
        List<TrackedRecord> raw = manager.getTracker().listSorted(true);
        List<TrackedRecord> filtered = new ArrayList<>();
        Location vloc = viewer.getLocation();
        // The radius comes from gui.near-radius, default 200. It is squared as a long so that
        // large configured radii do not exceed int range before the comparison.
        int radius = manager.getPlugin().getConfig().getInt("gui.near-radius", 200);
        long radiusSq = (long) radius * radius;
        for (TrackedRecord record : raw) {
            if (!matchesStatus(record)) continue;
            switch (filter) {
                case ALL -> filtered.add(record);
                case NEAR -> {
                    if (isNear(record, vloc, radiusSq)) {
                        filtered.add(record);
                    }
                }
                case BY_PLAYER -> {
                    // The match ignores case. A null playerFilter matches nothing, and a null
                    // placerName makes equalsIgnoreCase return false.
                    if (playerFilter != null && playerFilter.equalsIgnoreCase(record.placerName)) {
                        filtered.add(record);
                    }
                }
            }
        }
        return filtered;
    }

    private boolean isNear(TrackedRecord record, Location vloc, long radiusSq) {
        // Uses 3D block-coordinate distance, including height, compared squared. For example, dx =
        // 120, dy = 0, dz = 160 gives 40000 = 200², which is still included by <=.
        if (vloc.getWorld() == null) return false;
        if (!vloc.getWorld().getName().equals(record.world)) return false;
        long dx = record.x - vloc.getBlockX();
        long dy = record.y - vloc.getBlockY();
        long dz = record.z - vloc.getBlockZ();
        return dx * dx + dy * dy + dz * dz <= radiusSq;
    }

    private String title() {
        String key = switch (filter) {
            case ALL -> "gui.list-title-all";
            case NEAR -> "gui.list-title-near";
            case BY_PLAYER -> "gui.list-title-player";
        };
        // The player value is an empty string when there is no name, because Map.of rejects null
        // values.
        return manager.getLang().tr(key, Map.of(
                "page", String.valueOf(page + 1),
                "pages", String.valueOf(totalPages),
                "player", playerFilter == null ? "" : playerFilter,
                "status", manager.getLang().raw("gui.status-filter-" + statusFilter.name().toLowerCase(Locale.ROOT))
        ));
    }

    private ItemStack statusFilterItem() {
        return item(Material.PAPER, manager.getLang().tr("gui.filter-current", "filter", statusName(statusFilter)), List.of(
                lineFor(StatusFilter.ALL),
                lineFor(StatusFilter.ACTIVE),
                lineFor(StatusFilter.DESTROYED),
                "&8",
                manager.getLang().raw("gui.filter-cycle")
        ));
    }

    private String lineFor(StatusFilter filter) {
        // The active status gets a green ">" marker and the others a grey "-", so the lore lists
        // all three with the current one highlighted.
        String marker = filter == statusFilter ? "&#86EFAC> " : "&#64748B- ";
        return marker + statusName(filter);
    }

    private String statusName(StatusFilter filter) {
        return manager.getLang().raw("gui.status-filter-" + filter.name().toLowerCase(Locale.ROOT));
    }

    private StatusFilter nextStatusFilter() {
        return switch (statusFilter) {
            case ACTIVE -> StatusFilter.DESTROYED;
            case DESTROYED -> StatusFilter.ALL;
            case ALL -> StatusFilter.ACTIVE;
        };
    }

    /**
     * Applied before the scope filter in filterRecords; ALL lets every record through.
     */
    private boolean matchesStatus(TrackedRecord record) {
        return switch (statusFilter) {
            case ACTIVE -> !record.destroyed;
            case DESTROYED -> record.destroyed;
            case ALL -> true;
        };
    }

    private int inventorySize(TrackedRecord record) {
        return record.inventoryEntries == null ? 0 : record.inventoryEntries.size();
    }

    private String valueOrUnknown(String value) {
        // Null or blank names become the unknown text; other names are passed through Text.safe
        // before display.
        return value == null || value.isBlank() ? manager.getLang().raw("gui.unknown") : Text.safe(value);
    }
}
