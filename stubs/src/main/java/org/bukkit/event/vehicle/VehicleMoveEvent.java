// Stand-in for the host's API (Bukkit).
package org.bukkit.event.vehicle;

import org.bukkit.entity.Vehicle;

public class VehicleMoveEvent extends VehicleEvent {
    public VehicleMoveEvent(Vehicle vehicle) {
        super(vehicle);
    }
}
