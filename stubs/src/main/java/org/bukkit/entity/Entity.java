// Stand-in for the host's API (Bukkit): an entity with a place in a world and its persistent data.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.persistence.PersistentDataContainer;

public class Entity {
    private final UUID uuid = UUID.randomUUID();
    private final String name;
    private final PersistentDataContainer data = new PersistentDataContainer();
    private Location location;
    private boolean valid = true;

    public Entity(String name, Location location) {
        this.name = name;
        this.location = location.clone();
        location.getWorld().getEntities().add(this);
    }

    public UUID getUniqueId() {
        return uuid;
    }

    public String getName() {
        return name;
    }

    public Location getLocation() {
        return location.clone();
    }

    public World getWorld() {
        return location.getWorld();
    }

    public PersistentDataContainer getPersistentDataContainer() {
        return data;
    }

    public boolean isValid() {
        return valid;
    }

    /**
     * Always succeeds here; Bukkit's teleport can return false when the move is refused.
     */
    public boolean teleport(Location to) {
        moveTo(to);
        Bukkit.print("* " + name + " teleported to " + to);
        return true;
    }

    public void remove() {
        valid = false;
        getWorld().getEntities().remove(this);
        Bukkit.print("* " + name + " removed");
    }

    /** Host side: the entity moves, as the game moves it. */
    public void moveTo(Location to) {
        getWorld().getEntities().remove(this);
        location = to.clone();
        to.getWorld().getEntities().add(this);
    }
}
