// Stand-in for the host's API (Bukkit): a human with its own inventory and the one it has open.
package org.bukkit.entity;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;

public class HumanEntity extends Entity implements InventoryHolder {
    private final Inventory inventory = Bukkit.createInventory(this, 36, "Inventory");
    private InventoryView open;

    public HumanEntity(String name, Location location) {
        super(name, location);
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }

    /** The view open now, or null when only the own inventory is shown. */
    public InventoryView getOpenInventory() {
        return open;
    }

    /** Closes what is open first, as a server does, then opens the inventory unless the open event is cancelled. */
    public InventoryView openInventory(Inventory top) {
        closeInventory();
        InventoryView view = new InventoryView(this, top);
        InventoryOpenEvent event = new InventoryOpenEvent(view);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) return null;
        open = view;
        return view;
    }

    public void closeInventory() {
        InventoryView view = open;
        if (view == null) return;
        open = null;
        Bukkit.getPluginManager().callEvent(new InventoryCloseEvent(view));
    }
}
