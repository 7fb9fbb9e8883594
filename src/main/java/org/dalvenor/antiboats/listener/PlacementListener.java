/*
 * Remembers each player's latest click made with a tracked vehicle item and hands that record to
 * vehicle creation, so a newly spawned vehicle can be attributed to the player who placed it.
 * onInteract keeps one Pending per player, overwriting any earlier one; consumeAnyMatch finds the
 * closest fresh entry of the right kind, removes it and returns it. Match age and radius are read
 * from config on each call.
 */
package org.dalvenor.antiboats.listener;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import org.dalvenor.antiboats.util.VehicleTypes;

public final class PlacementListener implements Listener {
    private final JavaPlugin plugin;

    /**
     * Holds the clicked block's coordinates, the world name, the item material and the click time.
     */
    public record Pending(UUID playerUuid, String playerName, String world, int x, int y, int z, Material material, long atMillis) {}

    /**
     * One entry per player; the concurrent map lets consumeAnyMatch remove entries while walking
     * its key set.
     */
    private final Map<UUID, Pending> pending = new ConcurrentHashMap<>();

    public PlacementListener(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    // Not ignoreCancelled: a boat placed on water arrives as an air click, which reports itself cancelled.
    // A cancelled click on a block is still skipped.
    @EventHandler
    public void onInteract(PlayerInteractEvent e) {
        if (e.isCancelled() && e.getClickedBlock() != null) return;
        // Attribution is on unless the config turns it off.
        if (!plugin.getConfig().getBoolean("placement-attribution.enabled", true)) return;
        ItemStack item = e.getItem();
        if (item == null) return;
        Material m = item.getType();
        if (!VehicleTypes.isTrackedPlacementItem(m)) return;

        // With no clicked block (on water) the player's own block stands for the spot.
        Block clicked = e.getClickedBlock() != null ? e.getClickedBlock() : e.getPlayer().getLocation().getBlock();
        if (clicked.getWorld() == null) return;
        pending.put(e.getPlayer().getUniqueId(), new Pending(
                e.getPlayer().getUniqueId(),
                e.getPlayer().getName(),
                clicked.getWorld().getName(),
                clicked.getX(), clicked.getY(), clicked.getZ(),
                m,
                System.currentTimeMillis()
        ));
    }

    public Pending consumeAnyMatch(String world, int x, int y, int z, String vehicleType) {
        // Worked example: the default of 3 seconds gives 3000 ms, and 0 or a negative value is
        // raised to 1000 ms.
        long maxAgeMs = Math.max(1000, plugin.getConfig().getLong("placement-attribution.match-seconds", 3) * 1000);
        // Radius is at least 1 block.
        int radius = Math.max(1, plugin.getConfig().getInt("placement-attribution.match-radius-blocks", 4));
        long now = System.currentTimeMillis();

        Pending best = null;
        UUID bestUuid = null;
        int bestDistance = Integer.MAX_VALUE;

        for (UUID uuid : pending.keySet()) {
            Pending p = pending.get(uuid);
            // An entry can vanish between reading the key set and the get.
            if (p == null) continue;
            // Stale entries are pruned during the search whatever their world or type.
            if ((now - p.atMillis()) > maxAgeMs) {
                pending.remove(uuid);
                continue;
            }
            if (!p.world().equals(world)) continue;
            if (!matchesVehicleType(p.material(), vehicleType)) continue;

            int dx = Math.abs(p.x() - x);
            int dy = Math.abs(p.y() - y);
            int dz = Math.abs(p.z() - z);
            // A per-axis test, so the search area is a cube: radius 4 allows up to 4 on each axis.
            if (dx > radius || dy > radius || dz > radius) continue;

            // Squared distance ranks candidates, ties going to the latest click: (1,0,0) at 1
            // beats (0,2,0) at 4.
            int distance = dx * dx + dy * dy + dz * dz;
            if (best == null || distance < bestDistance || (distance == bestDistance && p.atMillis() > best.atMillis())) {
                best = p;
                bestUuid = uuid;
                bestDistance = distance;
            }
        }

        // Only the winning entry is removed, so one click cannot attribute a second vehicle.
        if (bestUuid != null) pending.remove(bestUuid);
        return best;
    }

    private boolean matchesVehicleType(Material m, String vehicleType) {
        // Only these three type strings can match; any other vehicle type is never attributed.
        // Chest boats match any material whose name ends in _CHEST_BOAT.
        if ("HopperMinecart".equals(vehicleType)) return m == Material.HOPPER_MINECART;
        if ("StorageMinecart".equals(vehicleType)) return m == Material.CHEST_MINECART;
        if ("ChestBoat".equals(vehicleType)) return m.name().endsWith("_CHEST_BOAT");
        return false;
    }
}
