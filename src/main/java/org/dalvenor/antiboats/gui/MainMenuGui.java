/*
 * Builds a 27-slot start menu filled with panes. It shows a statistics book from a single counts()
 * call, three list buttons and, for admins, a settings button. Clicks map each slot to a manager
 * open call, and every list opens at page 0.
 */
package org.dalvenor.antiboats.gui;

import java.util.Map;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.dalvenor.antiboats.service.TrackerService;

/**
 * Start menu: counts on top, then the full list, the near list, the player select and, for
 * admins, the settings.
 */
public final class MainMenuGui extends GuiManager.GuiHolder {
    private static final int SLOT_STATS = 4;
    private static final int SLOT_ALL = 11;
    private static final int SLOT_NEAR = 13;
    private static final int SLOT_PLAYERS = 15;
    private static final int SLOT_SETTINGS = 22;

    public MainMenuGui(GuiManager manager, Player viewer) {
        super(manager, viewer);
    }

    @Override
    public Inventory buildInventory() {
        createInventory(27, manager.getLang().raw("gui.main-title"));
        fill(filler());

        TrackerService.Counts counts = manager.getTracker().counts();
        // All four stat lines get the whole map, so each message text can use any of the four
        // placeholders.
        Map<String, String> values = Map.of(
                "active", String.valueOf(counts.active()),
                "destroyed", String.valueOf(counts.destroyed()),
                "players", String.valueOf(counts.players()),
                "total", String.valueOf(counts.total())
        );
        inventory.setItem(SLOT_STATS, item(Material.BOOK, manager.getLang().raw("gui.main-stats"),
                manager.getLang().tr("gui.main-stats-active", values),
                manager.getLang().tr("gui.main-stats-destroyed", values),
                manager.getLang().tr("gui.main-stats-players", values),
                manager.getLang().tr("gui.main-stats-total", values)
        ));

        inventory.setItem(SLOT_ALL, item(Material.CHEST, manager.getLang().raw("gui.main-all"),
                manager.getLang().raw("gui.main-all-lore")));
        // The radius defaults to 200 when unset and is only shown in the lore here.
        int radius = manager.getPlugin().getConfig().getInt("gui.near-radius", 200);
        inventory.setItem(SLOT_NEAR, item(Material.COMPASS, manager.getLang().raw("gui.main-near"),
                manager.getLang().tr("gui.main-near-lore", "radius", String.valueOf(radius))));
        inventory.setItem(SLOT_PLAYERS, item(Material.PLAYER_HEAD, manager.getLang().raw("gui.main-players"),
                manager.getLang().raw("gui.main-players-lore")));
        // Drawn for admins only; onClick checks the permission again.
        if (viewer.hasPermission("antiboats.admin")) {
            inventory.setItem(SLOT_SETTINGS, item(Material.COMPARATOR, manager.getLang().raw("gui.main-settings"),
                    manager.getLang().raw("gui.main-settings-lore")));
        }
        return inventory;
    }

    @Override
    public void onClick(int slot, ItemStack item, boolean shift, boolean right) {
        switch (slot) {
            // The three-argument overload also sets StatusFilter.ALL and no player.
            case SLOT_ALL -> manager.openBoatList(viewer, BoatListGui.Filter.ALL, 0);
            case SLOT_NEAR -> manager.openBoatList(viewer, BoatListGui.Filter.NEAR, 0);
            case SLOT_PLAYERS -> manager.openPlayerSelect(viewer, 0);
            case SLOT_SETTINGS -> {
                if (viewer.hasPermission("antiboats.admin")) {
                    manager.openSettings(viewer);
                }
            }
            // Filler, the stats book and the unused slots ignore clicks.
            default -> {
            }
        }
    }
}
