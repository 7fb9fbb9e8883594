// Stand-in for the host's API (Bukkit): a player; an op has every permission, anyone else the defaults and those granted.
package org.bukkit.entity;

import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;

public class Player extends HumanEntity implements CommandSender, OfflinePlayer {
    private final boolean op;
    private final Set<String> granted;

    public Player(String name, Location location, boolean op, Set<String> granted) {
        super(name, location);
        this.op = op;
        this.granted = Set.copyOf(granted);
    }

    @Override
    public boolean hasPermission(String permission) {
        String def = Bukkit.getPermissionDefault(permission);
        return op || granted.contains(permission) || "true".equals(def) || ("not op".equals(def) && !op);
    }

    @Override
    public void sendMessage(String message) {
        Bukkit.print("[" + getName() + "] " + message);
    }
}
