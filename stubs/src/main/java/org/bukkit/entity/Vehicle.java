// Stand-in for the host's API (Bukkit): a vehicle; the storage vehicles hold an inventory.
package org.bukkit.entity;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public abstract class Vehicle extends Entity {
    private final Inventory inventory;

    protected Vehicle(String name, Location location, int size) {
        super(name, location);
        this.inventory = Bukkit.createInventory((InventoryHolder) this, size, getClass().getSimpleName());
    }

    public Inventory getInventory() {
        return inventory;
    }
}
