/*
 * Shows one record's stored inventory snapshot as a grid, placing each decoded entry at its saved
 * slot within the top 45 slots. Each shown item is given a provenance lore. The bottom row holds a
 * destroyed-record notice when that applies, plus history and back buttons. Clicks on the items
 * themselves have no effect.
 */
package org.dalvenor.antiboats.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.dalvenor.antiboats.model.TrackedRecord;
import org.dalvenor.antiboats.util.ItemCodec;

public final class ContainerContentsGui extends GuiManager.GuiHolder {
    private static final int ITEM_SLOTS = 45;
    private static final int SLOT_NOTICE = 46;
    private static final int SLOT_HISTORY = 48;
    private static final int SLOT_BACK = 49;

    private final long recordId;
    private final TrackedRecord record;

    public ContainerContentsGui(GuiManager manager, Player viewer, long recordId) {
        super(manager, viewer);
        this.recordId = recordId;
        this.record = manager.getTracker().getById(recordId);
    }

    @Override
    public Inventory buildInventory() {
        createInventory(54, manager.getLang().tr("gui.contents-title", "id", String.valueOf(recordId)));
        fillRow(5, filler());
        // A missing record, null entries and an empty list all show the same empty marker in slot
        // 22.
        if (record == null || record.inventoryEntries == null || record.inventoryEntries.isEmpty()) {
            inventory.setItem(22, item(Material.BARRIER, manager.getLang().raw("gui.empty")));
        } else {
            drawContents();
        }
        // The notice appears only for a destroyed record, marking that the grid shows the last
        // stored snapshot.
        if (record != null && record.destroyed) {
            inventory.setItem(SLOT_NOTICE, item(Material.RECOVERY_COMPASS, "&#FCA5A5" + manager.getLang().raw("gui.contents-destroyed-snapshot")));
        }
        inventory.setItem(SLOT_HISTORY, item(Material.WRITABLE_BOOK, "&#A7F3D0" + manager.getLang().raw("gui.history"),
                "&#94A3B8" + manager.getLang().raw("gui.history-lore")
        ));
        inventory.setItem(SLOT_BACK, item(Material.ARROW, manager.getLang().raw("gui.back")));
        return inventory;
    }

    @Override
    public void onClick(int slot, ItemStack item, boolean shift, boolean right) {
        if (slot == SLOT_BACK) {
            manager.openBoatInfo(viewer, recordId);
            return;
        }
        if (slot == SLOT_HISTORY) {
            manager.openHistory(viewer, recordId, 0);
        }
    }

    private void drawContents() {
        for (Map<String, Object> raw : record.inventoryEntries) {
            Object slotObj = raw.get("slot");
            // Entries without a numeric slot are skipped. So are slots 45 and above, since the
            // bottom row is reserved for controls; for example, stored slot 50 is not shown.
            if (!(slotObj instanceof Number number)) continue;
            int slot = number.intValue();
            if (slot < 0 || slot >= ITEM_SLOTS) continue;
            ItemStack stack = ItemCodec.decodeEntryItem(raw);
            // Entries that decode to null or air are left out, so their slots stay empty.
            if (stack == null || stack.getType() == Material.AIR) continue;
            inventory.setItem(slot, withProvenance(stack, slot));
        }
    }

    /**
     * View-only «источник появления» для содержимого. Лор добавляется к КОПИИ —
     * реальный предмет в снэпшоте остаётся чистым.
     */
    private ItemStack withProvenance(ItemStack source, int slot) {
        ItemStack view = source.clone();
        ItemMeta meta = view.getItemMeta();
        if (meta == null) return view;
        List<String> lore = new ArrayList<>();
        // Existing lore is kept, and a dark grey blank line separates it from the provenance lines
        // added below.
        if (meta.hasLore() && meta.getLore() != null) {
            lore.addAll(meta.getLore());
            lore.add(colorize("&8"));
        }
        lore.add(colorize(manager.getLang().raw("gui.item-stack-history")));
        // History lines are matched by material name, slot and amount of the decoded stack, with a
        // localised fallback text passed in for when the origin is unknown.
        for (String line : InventoryAuditView.currentStackLines(record,
                source.getType().name(), slot, source.getAmount(),
                manager.getLang().raw("gui.item-origin-unknown"))) {
            lore.add(colorize(line));
        }
        meta.setLore(lore);
        view.setItemMeta(meta);
        return view;
    }
}
