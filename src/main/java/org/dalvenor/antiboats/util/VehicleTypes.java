package org.dalvenor.antiboats.util;

import org.bukkit.Material;
import org.bukkit.entity.ChestBoat;
import org.bukkit.entity.Entity;
import org.bukkit.entity.minecart.HopperMinecart;
import org.bukkit.entity.minecart.StorageMinecart;

/**
 * The three tracked vehicle kinds, by the type names stored in records.
 */
public final class VehicleTypes {
    private VehicleTypes() {
    }

    /**
     * "ChestBoat", "StorageMinecart" or "HopperMinecart"; null for any other entity.
     */
    public static String typeOf(Entity entity) {
        if (entity instanceof ChestBoat) return "ChestBoat";
        if (entity instanceof StorageMinecart) return "StorageMinecart";
        if (entity instanceof HopperMinecart) return "HopperMinecart";
        return null;
    }

    /**
     * Items whose use can place a tracked vehicle; the same set PlacementListener matches types
     * against.
     */
    public static boolean isTrackedPlacementItem(Material material) {
        if (material == null) return false;
        return material == Material.HOPPER_MINECART
                || material == Material.CHEST_MINECART
                || material.name().endsWith("_CHEST_BOAT");
    }

    public static Material iconFor(String type) {
        if ("ChestBoat".equals(type)) return Material.OAK_CHEST_BOAT;
        if ("StorageMinecart".equals(type)) return Material.CHEST_MINECART;
        if ("HopperMinecart".equals(type)) return Material.HOPPER_MINECART;
        return Material.CHEST;
    }
}
