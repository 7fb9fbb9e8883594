// Stand-in for the host's API (Bukkit): a command declared in plugin.yml.
package org.bukkit.command;

import java.util.List;

public final class PluginCommand extends Command {
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(String name, String usage) {
        super(name, usage);
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public void setTabCompleter(TabCompleter completer) {
        this.completer = completer;
    }

    /** Runs the command; as a server does, a false answer sends the usage line. */
    public boolean execute(CommandSender sender, String label, String[] args) {
        if (executor == null) return false;
        boolean ok = executor.onCommand(sender, this, label, args);
        if (!ok && getUsage() != null && !getUsage().isEmpty()) {
            sender.sendMessage(getUsage().replace("<command>", label));
        }
        return ok;
    }

    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        return completer == null ? List.of() : completer.onTabComplete(sender, this, alias, args);
    }
}
