// Stand-in for the host's API (Bukkit).
package org.bukkit.inventory;

public interface InventoryHolder {
    Inventory getInventory();
}
