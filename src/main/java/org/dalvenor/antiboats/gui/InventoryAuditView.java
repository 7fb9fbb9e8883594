/*
 * Shows one page of a tracked record's audit history, newest entry first. The constructor fetches
 * the record from the tracker once, takes a reversed copy of its audit list and clamps the
 * requested page. buildInventory then draws up to 45 entry items plus the control row. Clicking a
 * control asks the manager to open a fresh view for the neighbouring page or the record's info
 * screen. The static currentStackLines reads the same entry maps to tell who added a given stack,
 * and the private helpers below parse the map keys time, changes, actorName and source.
 */
package org.dalvenor.antiboats.gui;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.dalvenor.antiboats.model.TrackedRecord;
import org.dalvenor.antiboats.util.Text;

/**
 * Paged audit history of one record, newest first: 45 entries per page, controls on row 5.
 */
public final class InventoryAuditView extends GuiManager.GuiHolder {
    private static final int ITEMS_PER_PAGE = 45;
    private static final int SLOT_BACK = 45;
    private static final int SLOT_PREV = 48;
    private static final int SLOT_INFO = 49;
    private static final int SLOT_NEXT = 50;
    private static final String TIME_FORMAT = "dd.MM.yyyy HH:mm:ss";

    private final long recordId;
    private final TrackedRecord record;
    /**
     * The list is fixed when the view is built, so audit entries added later appear only after the
     * view is reopened.
     */
    private final List<Map<String, Object>> entries;
    private final int page;
    private final int totalPages;

    public InventoryAuditView(GuiManager manager, Player viewer, long recordId, int page) {
        super(manager, viewer);
        this.recordId = recordId;
        this.record = manager.getTracker().getById(recordId);
        this.entries = newestFirst(record);
        // Example: 46 entries give ceil(46/45) = 2 pages, and 0 entries still give 1 page, so the
        // title never says page 1 of 0.
        this.totalPages = Math.max(1, (int) Math.ceil(entries.size() / (double) ITEMS_PER_PAGE));
        // A request past the end, such as page 5 of 2, shows the last page (index 1), and a
        // negative page shows the first. Titles display page + 1.
        this.page = Math.max(0, Math.min(page, totalPages - 1));
    }

    @Override
    public Inventory buildInventory() {
        createInventory(54, manager.getLang().tr("gui.history-title", Map.of(
                "id", String.valueOf(recordId),
                "page", String.valueOf(page + 1),
                "pages", String.valueOf(totalPages)
        )));
        fillRow(5, filler());
        if (entries.isEmpty()) {
            // A null record means getById found nothing. An existing record with no entries gets
            // the empty-history text instead.
            String key = record == null ? "gui.not-found" : "gui.history-empty";
            inventory.setItem(22, item(Material.BARRIER, manager.getLang().raw(key)));
        } else {
            drawEntries();
        }
        inventory.setItem(SLOT_BACK, item(Material.ARROW, manager.getLang().raw("gui.back")));
        // The arrows are drawn under the same conditions onClick checks, so a filler pane in those
        // slots does nothing.
        if (page > 0) {
            inventory.setItem(SLOT_PREV, item(Material.ARROW, manager.getLang().raw("gui.prev-page")));
        }
        inventory.setItem(SLOT_INFO, item(Material.PAPER, manager.getLang().tr("gui.page-info", Map.of(
                "page", String.valueOf(page + 1),
                "pages", String.valueOf(totalPages),
                "total", String.valueOf(entries.size())
        ))));
        if (page < totalPages - 1) {
            inventory.setItem(SLOT_NEXT, item(Material.ARROW, manager.getLang().raw("gui.next-page")));
        }
        return inventory;
    }

    @Override
    public void onClick(int slot, ItemStack item, boolean shift, boolean right) {
        // Entry slots are read-only; only the controls react.
        if (slot == SLOT_BACK) {
            manager.openBoatInfo(viewer, recordId);
        } else if (slot == SLOT_PREV && page > 0) {
            manager.openHistory(viewer, recordId, page - 1);
        } else if (slot == SLOT_NEXT && page < totalPages - 1) {
            manager.openHistory(viewer, recordId, page + 1);
        }
    }

    /**
     * Lore lines telling who put the stack at this slot and when, newest first. Matching
     * "+MATERIAL xN @slot" lines are taken until their amounts cover the stack; with no match the
     * unknown label is the only line.
     */
    public static List<String> currentStackLines(TrackedRecord record, String material, int slot, int amount, String unknownLabel) {
        List<String> lines = new ArrayList<>();
        // A new formatter per call uses the JVM default time zone and locale.
        SimpleDateFormat df = new SimpleDateFormat(TIME_FORMAT);
        int covered = 0;
        for (Map<String, Object> entry : newestFirst(record)) {
            // Example: amount 10, newest line "+DIAMOND x6 @3", an older "+DIAMOND x8 @3". The
            // totals run 6 then 14, so two lines result and the last amount is not trimmed.
            if (covered >= amount) break;
            for (String change : changes(entry)) {
                int added = addedAmount(change, material, slot);
                if (added <= 0) continue;
                String time = time(entry, df);
                // The actor fallback here is the fixed word UNKNOWN rather than a localized label.
                lines.add("&#F8FAFC+" + added + " &#94A3B8" + who(entry, "UNKNOWN")
                        + " &#64748B" + (time == null ? "?" : time));
                covered += added;
                if (covered >= amount) break;
            }
        }
        if (lines.isEmpty()) lines.add(unknownLabel);
        return lines;
    }

    private void drawEntries() {
        SimpleDateFormat df = new SimpleDateFormat(TIME_FORMAT);
        // Page 1 takes entries 45..89 and places them in slots 0..44 by subtracting start.
        int start = page * ITEMS_PER_PAGE;
        int end = Math.min(start + ITEMS_PER_PAGE, entries.size());
        for (int i = start; i < end; i++) {
            inventory.setItem(i - start, entryItem(entries.get(i), df));
        }
    }

    private ItemStack entryItem(Map<String, Object> entry, SimpleDateFormat df) {
        String unknown = manager.getLang().raw("gui.unknown");
        String time = time(entry, df);
        List<String> lore = new ArrayList<>();
        for (String change : changes(entry)) {
            // Added, removed and other change lines each get their own colour, chosen by the first
            // character.
            String colour = change.startsWith("+") ? "&#86EFAC" : change.startsWith("-") ? "&#FCA5A5" : "&#CBD5E1";
            lore.add(colour + Text.safe(change));
        }
        // Player entries get a book, hopper and unknown ones paper.
        Material icon = "PLAYER".equals(String.valueOf(entry.get("source"))) ? Material.BOOK : Material.PAPER;
        return item(icon, "&#F8FAFC" + (time == null ? unknown : time) + " &#94A3B8" + who(entry, unknown), lore);
    }

    /**
     * Amount of a "+MATERIAL xN @slot" line for this material and slot, otherwise 0.
     */
    private static int addedAmount(String line, String material, int slot) {
        // For DIAMOND at slot 3 the prefix is "+DIAMOND x" and the suffix " @3". "+DIAMOND_BLOCK
        // x2 @3" and "+DIAMOND x2 @13" both fail the match, because of the space before x and
        // before @.
        String prefix = "+" + material + " x";
        String suffix = " @" + slot;
        if (!line.startsWith(prefix) || !line.endsWith(suffix)) return 0;
        try {
            return Integer.parseInt(line.substring(prefix.length(), line.length() - suffix.length()));
        } catch (NumberFormatException | IndexOutOfBoundsException ex) {
            return 0;
        }
    }

    private static List<Map<String, Object>> newestFirst(TrackedRecord record) {
        // The reversed copy leaves the record's own list in its stored order.
        if (record == null || record.audit == null) return List.of();
        List<Map<String, Object>> copy = new ArrayList<>(record.audit);
        Collections.reverse(copy);
        return copy;
    }

    private static List<String> changes(Map<String, Object> entry) {
        List<String> out = new ArrayList<>();
        // A changes value that is not a list gives no lines, and null items are skipped.
        if (entry != null && entry.get("changes") instanceof List<?> list) {
            for (Object line : list) {
                if (line != null) out.add(line.toString());
            }
        }
        return out;
    }

    private static String time(Map<String, Object> entry, SimpleDateFormat df) {
        // Time is read as epoch milliseconds. A missing or non-numeric value gives null, which
        // callers show as "?" or the unknown label.
        return entry != null && entry.get("time") instanceof Number n ? df.format(new Date(n.longValue())) : null;
    }

    /**
     * The actor's name, else the source, else the fallback.
     */
    private static String who(Map<String, Object> entry, String fallback) {
        if (entry == null) return fallback;
        Object name = entry.get("actorName");
        // A blank name falls through to the source, which is returned without Text.safe.
        if (name != null && !name.toString().isBlank()) return Text.safe(name.toString());
        Object source = entry.get("source");
        return source != null ? source.toString() : fallback;
    }
}
