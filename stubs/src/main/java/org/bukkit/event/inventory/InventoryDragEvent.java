// Stand-in for the host's API (Bukkit).
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.InventoryView;

/**
 * Carries no dragged slots, unlike Bukkit.
 */
public class InventoryDragEvent extends InventoryEvent {
    public InventoryDragEvent(InventoryView view) {
        super(view);
    }

    public HumanEntity getWhoClicked() {
        return getPlayer();
    }
}
