// Stand-in for the host's API (Bukkit).
package org.bukkit.command;

public interface TabExecutor extends CommandExecutor, TabCompleter {
}
