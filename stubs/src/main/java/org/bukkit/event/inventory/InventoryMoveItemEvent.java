// Stand-in for the host's API (Bukkit).
package org.bukkit.event.inventory;

import org.bukkit.event.CancellableEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * Lacks Bukkit's initiator and setItem, so the moved stack cannot be replaced.
 */
public class InventoryMoveItemEvent extends CancellableEvent {
    private final Inventory source;
    private final ItemStack item;
    private final Inventory destination;

    public InventoryMoveItemEvent(Inventory source, ItemStack item, Inventory destination) {
        this.source = source;
        this.item = item;
        this.destination = destination;
    }

    public Inventory getSource() {
        return source;
    }

    public ItemStack getItem() {
        return item.clone();
    }

    public Inventory getDestination() {
        return destination;
    }
}
