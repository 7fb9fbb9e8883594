// Stand-in for the host's API (Bukkit): the server facade, holding the state of the one server the host console runs.
package org.bukkit;

import java.io.PrintStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {
    private static final Map<String, World> worlds = new LinkedHashMap<>();
    private static final Map<String, String> permissionDefaults = new HashMap<>();
    private static final ConsoleCommandSender console = new ConsoleCommandSender();
    private static PluginManager pluginManager = new PluginManager();
    private static BukkitScheduler scheduler = new BukkitScheduler();
    private static PrintStream out = System.out;

    private Bukkit() {
    }

    public static PluginManager getPluginManager() {
        return pluginManager;
    }

    public static BukkitScheduler getScheduler() {
        return scheduler;
    }

    public static World getWorld(String name) {
        return worlds.get(name);
    }

    public static Entity getEntity(UUID uuid) {
        for (World world : worlds.values()) {
            for (Entity entity : world.getEntities()) {
                if (entity.getUniqueId().equals(uuid)) return entity;
            }
        }
        return null;
    }

    public static OfflinePlayer getOfflinePlayer(UUID uuid) {
        return getEntity(uuid) instanceof OfflinePlayer player ? player : new OfflinePlayer() {
            public UUID getUniqueId() {
                return uuid;
            }

            public String getName() {
                return null;
            }
        };
    }

    public static Inventory createInventory(InventoryHolder holder, int size, String title) {
        return new Inventory(holder, size, title);
    }

    public static ConsoleCommandSender getConsoleSender() {
        return console;
    }

    /** Host side: a new, empty server printing to out. */
    public static void reset(PrintStream printTo) {
        scheduler.shutdown();
        worlds.clear();
        permissionDefaults.clear();
        pluginManager = new PluginManager();
        scheduler = new BukkitScheduler();
        out = printTo;
    }

    /** Host side: the world of that name, created when it does not exist. */
    public static World createWorld(String name) {
        return worlds.computeIfAbsent(name, World::new);
    }

    /** Host side: a permission's default from plugin.yml (true, false, op or not op). */
    public static void setPermissionDefault(String permission, String value) {
        permissionDefaults.put(permission, value);
    }

    public static String getPermissionDefault(String permission) {
        return permissionDefaults.getOrDefault(permission, "op");
    }

    /** Host side: prints a line to the console with the colour codes taken out. */
    public static void print(String line) {
        out.println(line.replaceAll("§.", ""));
    }
}
