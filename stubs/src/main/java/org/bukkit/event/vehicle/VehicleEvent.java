// Stand-in for the host's API (Bukkit).
package org.bukkit.event.vehicle;

import org.bukkit.entity.Vehicle;
import org.bukkit.event.CancellableEvent;

/**
 * Cancellable even for moves, unlike Bukkit.
 */
public abstract class VehicleEvent extends CancellableEvent {
    private final Vehicle vehicle;

    protected VehicleEvent(Vehicle vehicle) {
        this.vehicle = vehicle;
    }

    public Vehicle getVehicle() {
        return vehicle;
    }
}
