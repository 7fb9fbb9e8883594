// Stand-in for the host's API (Bukkit).
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.inventory.InventoryHolder;

public class ChestBoat extends Vehicle implements InventoryHolder {
    public ChestBoat(String name, Location location) {
        super(name, location, 27);
    }
}
