// Stand-in for the host's API (Bukkit): the server console, which holds every permission.
package org.bukkit.command;

import org.bukkit.Bukkit;

public final class ConsoleCommandSender implements CommandSender {
    @Override
    public void sendMessage(String message) {
        Bukkit.print(message);
    }

    @Override
    public boolean hasPermission(String permission) {
        return true;
    }

    @Override
    public String getName() {
        return "CONSOLE";
    }
}
