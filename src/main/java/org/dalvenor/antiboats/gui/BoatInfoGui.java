/*
 * Builds a 54-slot detail screen for one tracked record and turns clicks on it into navigation or
 * admin actions. The constructor fetches the record by id once, and both buildInventory and
 * onClick work from that one result. If the lookup found nothing, the screen holds only a
 * not-found marker and a back button, and onClick ignores every slot except back. The information
 * items are placed for every viewer. The teleport, live-container and delete buttons are placed
 * only for holders of antiboats.admin, and onClick checks that permission again before acting.
 * Deleting needs a shift or right click; a plain click only sends a confirmation hint.
 */
package org.dalvenor.antiboats.gui;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.dalvenor.antiboats.model.TrackedRecord;
import org.dalvenor.antiboats.util.ItemCodec;
import org.dalvenor.antiboats.util.Text;
import org.dalvenor.antiboats.util.VehicleTypes;

public final class BoatInfoGui extends GuiManager.GuiHolder {
    /**
     * Slots in the 6-row, 54-slot grid: 4 is the middle of the top row, 20/22/24 sit in the third
     * row, and 37–42 form the action row in the fifth. onClick compares raw slot numbers against
     * these same constants, so moving an item here also moves its click target.
     */
    private static final int SLOT_MAIN = 4;
    private static final int SLOT_LOCATION = 20;
    private static final int SLOT_OWNER = 22;
    private static final int SLOT_CONTENTS = 24;

    private static final int SLOT_TELEPORT = 37;
    private static final int SLOT_HISTORY = 38;
    private static final int SLOT_OPEN_LIVE = 39;
    private static final int SLOT_DELETE = 41;
    private static final int SLOT_BACK = 42;

    private final long boatId;
    /**
     * Looked up once in the constructor and null when no record has this id. Because the field is
     * final, this screen keeps showing that snapshot even if the tracker changes while it is open.
     */
    private final TrackedRecord record;

    public BoatInfoGui(GuiManager manager, Player viewer, long boatId) {
        super(manager, viewer);
        this.boatId = boatId;
        this.record = manager.getTracker().getById(boatId);
    }

    @Override
    public Inventory buildInventory() {
        // The id is passed as a string placeholder, so the language entry can place it anywhere in
        // the title.
        createInventory(54, manager.getLang().tr("gui.info-title", Map.of("id", String.valueOf(boatId))));
        fill(filler());
        // With no record there is nothing to describe, but the back slot is still filled so the
        // viewer has a way out of the screen.
        if (record == null) {
            inventory.setItem(SLOT_OWNER, item(Material.BARRIER, manager.getLang().raw("gui.not-found")));
            inventory.setItem(SLOT_BACK, item(Material.ARROW, manager.getLang().raw("gui.back")));
            return inventory;
        }

        // One formatter is created per build and shared by mainItem and ownerItem, so both show
        // times as day.month.year with a 24-hour clock.
        SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
        inventory.setItem(SLOT_MAIN, mainItem(df));
        inventory.setItem(SLOT_LOCATION, locationItem());
        inventory.setItem(SLOT_OWNER, ownerItem(df));
        inventory.setItem(SLOT_CONTENTS, contentsItem());
        inventory.setItem(SLOT_HISTORY, item(Material.WRITABLE_BOOK, "&#A7F3D0" + manager.getLang().raw("gui.history"),
                "&#94A3B8" + manager.getLang().raw("gui.history-lore")
        ));

        if (viewer.hasPermission("antiboats.admin")) {
            inventory.setItem(SLOT_TELEPORT, item(Material.ENDER_PEARL, "&#67E8F9" + manager.getLang().raw("gui.teleport")));
            // A destroyed record puts a barrier in the live-container slot instead of a chest.
            // Clicking it still reaches openLiveContainer, which only repeats the barrier's lore
            // in chat.
            if (record.destroyed) {
                inventory.setItem(SLOT_OPEN_LIVE, item(Material.BARRIER, "&#FCA5A5" + manager.getLang().raw("gui.container-destroyed"),
                        "&#94A3B8" + manager.getLang().raw("gui.container-destroyed-lore")
                ));
            } else {
                inventory.setItem(SLOT_OPEN_LIVE, item(Material.CHEST, "&#86EFAC" + manager.getLang().raw("gui.open-live-container"),
                        "&#94A3B8" + manager.getLang().raw("gui.open-live-container-lore")
                ));
            }
            // The delete lore repeats type, coordinates and owner, so the admin can see exactly
            // which record is about to go before confirming with a shift or right click.
            inventory.setItem(SLOT_DELETE, item(Material.TNT, "&#FCA5A5" + manager.getLang().raw("gui.delete") + " &#94A3B8#" + record.id,
                    List.of(
                            "&#94A3B8" + manager.getLang().raw("gui.delete-target") + ": &#F8FAFC" + record.type,
                            "&#94A3B8" + manager.getLang().raw("gui.coordinates") + ": &#86EFAC" + record.world + " " + record.x + " " + record.y + " " + record.z,
                            "&#94A3B8" + manager.getLang().raw("gui.owner") + ": &#F8FAFC" + valueOrUnknown(record.placerName),
                            "&8",
                            "&#FCA5A5" + manager.getLang().raw("gui.delete-lore")
                    )
            ));
        }
        inventory.setItem(SLOT_BACK, item(Material.ARROW, manager.getLang().raw("gui.back")));
        return inventory;
    }

    @Override
    public void onClick(int slot, ItemStack item, boolean shift, boolean right) {
        // Back is checked before the null-record guard, so it still works on the not-found screen.
        if (slot == SLOT_BACK) {
            manager.openBoatList(viewer, BoatListGui.Filter.ALL, 0);
            return;
        }
        if (record == null) {
            return;
        }
        if (slot == SLOT_CONTENTS) {
            manager.openContents(viewer, boatId);
            return;
        }
        if (slot == SLOT_HISTORY) {
            manager.openHistory(viewer, boatId, 0);
            return;
        }
        // The permission is checked again here because non-admins only lack the button. The slot
        // still exists and can be clicked.
        if (slot == SLOT_TELEPORT && viewer.hasPermission("antiboats.admin")) {
            teleportToRecord();
            return;
        }
        if (slot == SLOT_OPEN_LIVE && viewer.hasPermission("antiboats.admin")) {
            openLiveContainer();
            return;
        }
        if (slot == SLOT_DELETE && viewer.hasPermission("antiboats.admin")) {
            // A shift or right click counts as the confirmation; a plain left click only prints
            // the confirm prompt.
            deleteRecord(shift || right);
        }
    }

    private ItemStack mainItem(SimpleDateFormat df) {
        List<String> lore = new ArrayList<>();
        lore.add("&#94A3B8UUID: &#64748B" + record.entityUuid);
        // A time of zero or less counts as unknown, so that line is left out rather than showing
        // the 1970 epoch date.
        if (record.firstSeenMillis > 0) {
            lore.add("&#94A3B8First: &#F8FAFC" + df.format(new Date(record.firstSeenMillis)));
        }
        if (record.lastSeenMillis > 0) {
            lore.add("&#94A3B8" + manager.getLang().raw("gui.last-seen") + ": &#F8FAFC" + df.format(new Date(record.lastSeenMillis)));
        }
        String status = record.destroyed
                ? "&#FCA5A5" + manager.getLang().raw("gui.status-destroyed")
                : "&#86EFAC" + manager.getLang().raw("gui.status-active");
        return item(VehicleTypes.iconFor(record.type), "&#F8FAFC#" + record.id + " &#CBD5E1" + record.type + " " + status, lore);
    }

    private ItemStack locationItem() {
        return item(Material.COMPASS, "&#67E8F9" + manager.getLang().raw("gui.coordinates"),
                "&#94A3B8World: &#F8FAFC" + record.world,
                "&#94A3B8X: &#86EFAC" + record.x,
                "&#94A3B8Y: &#86EFAC" + record.y,
                "&#94A3B8Z: &#86EFAC" + record.z
        );
    }

    private ItemStack ownerItem(SimpleDateFormat df) {
        List<String> lore = new ArrayList<>();
        lore.add("&#94A3B8Name: &#F8FAFC" + valueOrUnknown(record.placerName));
        // The UUID line appears only when a placer UUID is stored; the name line always appears,
        // falling back to the unknown text.
        if (record.placerUuid != null) {
            lore.add("&#94A3B8UUID: &#64748B" + record.placerUuid);
        }
        if (record.destroyed) {
            lore.add("&8");
            lore.add("&#FCA5A5" + manager.getLang().raw("gui.destroyed-info"));
            if (record.destroyedMillis > 0) {
                lore.add("&#94A3B8Time: &#F8FAFC" + df.format(new Date(record.destroyedMillis)));
            }
            if (record.destroyerName != null) {
                lore.add("&#94A3B8" + manager.getLang().raw("gui.destroyed-by") + ": &#F8FAFC" + record.destroyerName);
            }
        }
        return item(Material.PLAYER_HEAD, "&#FDE68A" + manager.getLang().raw("gui.owner"), lore);
    }

    private ItemStack contentsItem() {
        List<String> lore = new ArrayList<>();
        // A null or empty entry list shows the empty text, but the click hint below is still
        // added.
        if (record.inventoryEntries == null || record.inventoryEntries.isEmpty()) {
            lore.add("&#64748B" + manager.getLang().raw("gui.empty"));
        } else {
            if (record.destroyed) {
                lore.add("&#FCA5A5" + manager.getLang().raw("gui.contents-destroyed-snapshot"));
                lore.add("&8");
            }
            lore.add("&#94A3B8Stacks: &#F8FAFC" + record.inventoryEntries.size());
            lore.add("&8");
            for (String line : ItemCodec.makeHumanSummary(record.inventoryEntries, 8)) {
                lore.add("&#64748B- &#F8FAFC" + line);
            }
            // The overflow count assumes the summary covers at most the first 8 entries. For
            // example, 11 entries give a final line of "+3".
            if (record.inventoryEntries.size() > 8) {
                lore.add("&#64748B+" + (record.inventoryEntries.size() - 8));
            }
        }
        lore.add("&8");
        lore.add(manager.getLang().raw("gui.click-details"));
        return item(Material.CHEST, "&#FDE68A" + manager.getLang().raw("gui.contents"), lore);
    }

    private void teleportToRecord() {
        // Worlds are looked up by their stored name. If that world is not loaded, the viewer gets
        // a message and is not moved.
        World world = Bukkit.getWorld(record.world);
        if (world == null) {
            Text.send(viewer, manager.getLang().tr("world-not-loaded", "world", record.world));
            return;
        }
        // Adding 0.5 to x and z centres the viewer on the stored block, and adding 1 to y places
        // them one block above it.
        viewer.teleport(new Location(world, record.x + 0.5, record.y + 1, record.z + 0.5));
        viewer.closeInventory();
    }

    private void openLiveContainer() {
        if (record.destroyed) {
            Text.send(viewer, manager.getLang().raw("gui.container-destroyed-lore"));
            return;
        }
        // Bukkit.getEntity finds only loaded entities. A null result fails the instanceof test and
        // falls through to the not-loaded message.
        Entity entity = Bukkit.getEntity(record.entityUuid);
        if (entity instanceof InventoryHolder holder) {
            String entityType = VehicleTypes.typeOf(entity);
            // The UUID must also resolve to the same vehicle type the record stores. Otherwise the
            // real inventory is not opened, and the same not-loaded message is sent.
            if (!record.type.equals(entityType)) {
                Text.send(viewer, manager.getLang().raw("gui.container-not-loaded"));
                return;
            }
            // The manager drops this viewer before the entity's real inventory opens.
            // GuiClickListener cancels clicks only while manager.isGuiOpen holds for the player.
            manager.forget(viewer);
            viewer.openInventory(holder.getInventory());
            return;
        }
        Text.send(viewer, manager.getLang().raw("gui.container-not-loaded"));
    }

    private void deleteRecord(boolean confirming) {
        if (!confirming) {
            Text.send(viewer, manager.getLang().raw("gui.delete-confirm"));
            return;
        }
        // The config flag defaults to false. When it is off, only the tracker entry is removed and
        // the live entity stays in the world.
        boolean removeEntity = manager.getPlugin().getConfig().getBoolean("remove-command.allow-entity-remove", false);
        if (removeEntity) {
            Entity entity = Bukkit.getEntity(record.entityUuid);
            // An unloaded entity resolves to null and is simply skipped; the record is removed in
            // either case.
            if (entity != null) entity.remove();
        }
        manager.getTracker().removeById(boatId);
        // The extra placeholder is an empty string when the entity was kept, so the message only
        // mentions entity removal when that actually happened.
        Text.send(viewer, manager.getLang().tr("removed-log", Map.of(
                "id", String.valueOf(boatId),
                "extra", removeEntity ? manager.getLang().raw("removed-extra-entity") : ""
        )));
        // After deletion the viewer returns to the unfiltered list at page 0, since this record no
        // longer exists to show.
        manager.openBoatList(viewer, BoatListGui.Filter.ALL, 0);
    }

    private String valueOrUnknown(String value) {
        // Null or blank names become the localised unknown text. Unlike the list screen's helper,
        // the value is not passed through Text.safe here.
        return value == null || value.isBlank() ? manager.getLang().raw("gui.unknown") : value;
    }
}
