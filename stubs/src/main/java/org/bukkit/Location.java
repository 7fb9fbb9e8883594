// Stand-in for the host's API (Bukkit).
package org.bukkit;

import org.bukkit.block.Block;

public class Location implements Cloneable {
    private final World world;
    private final double x;
    private final double y;
    private final double z;

    public Location(World world, double x, double y, double z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public World getWorld() {
        return world;
    }

    public int getBlockX() {
        return (int) Math.floor(x);
    }

    public int getBlockY() {
        return (int) Math.floor(y);
    }

    public int getBlockZ() {
        return (int) Math.floor(z);
    }

    public Block getBlock() {
        return world.getBlockAt(getBlockX(), getBlockY(), getBlockZ());
    }

    public double distanceSquared(Location other) {
        // Worlds are compared by identity, and two null worlds pass. Bukkit throws when either
        // world is null.
        if (other.world != world) throw new IllegalArgumentException("Cannot measure distance between worlds");
        return (x - other.x) * (x - other.x) + (y - other.y) * (y - other.y) + (z - other.z) * (z - other.z);
    }

    @Override
    public Location clone() {
        return new Location(world, x, y, z);
    }

    @Override
    public String toString() {
        return (world == null ? "?" : world.getName()) + " " + x + " " + y + " " + z;
    }
}
