/*
 * Bukkit listener that cancels every click and drag made by a player the manager reports as having
 * a GUI open. Clicks, but not drags, are then passed to the manager. Close events go to the
 * manager for every inventory, with no player or GUI check.
 */
package org.dalvenor.antiboats.gui;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;

public final class GuiClickListener implements Listener {
    private final GuiManager manager;

    public GuiClickListener(GuiManager manager) {
        this.manager = manager;
    }

    @EventHandler
    public void onClick(InventoryClickEvent e) {
        if (!(e.getWhoClicked() instanceof Player player)) return;
        if (!manager.isGuiOpen(player)) return;
        // Cancelling before handleClick keeps the displayed items from being moved or taken out of
        // the menu.
        e.setCancelled(true);
        manager.handleClick(e);
    }

    @EventHandler
    public void onDrag(InventoryDragEvent e) {
        if (!(e.getWhoClicked() instanceof Player player)) return;
        if (!manager.isGuiOpen(player)) return;
        e.setCancelled(true);
    }

    @EventHandler
    public void onClose(InventoryCloseEvent e) {
        manager.handleClose(e);
    }
}
