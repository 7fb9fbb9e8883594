// Stand-in for the host's API (Bukkit).
package org.bukkit.entity.minecart;

import org.bukkit.Location;
import org.bukkit.entity.Vehicle;
import org.bukkit.inventory.InventoryHolder;

public class HopperMinecart extends Vehicle implements InventoryHolder {
    public HopperMinecart(String name, Location location) {
        super(name, location, 5);
    }
}
