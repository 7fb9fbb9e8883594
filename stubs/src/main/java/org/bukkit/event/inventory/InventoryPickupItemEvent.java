// Stand-in for the host's API (Bukkit).
package org.bukkit.event.inventory;

import org.bukkit.entity.Item;
import org.bukkit.event.CancellableEvent;
import org.bukkit.inventory.Inventory;

public class InventoryPickupItemEvent extends CancellableEvent {
    private final Inventory inventory;
    private final Item item;

    public InventoryPickupItemEvent(Inventory inventory, Item item) {
        this.inventory = inventory;
        this.item = item;
    }

    public Inventory getInventory() {
        return inventory;
    }

    public Item getItem() {
        return item;
    }
}
