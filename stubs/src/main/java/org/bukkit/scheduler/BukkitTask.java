// Stand-in for the host's API (Bukkit).
package org.bukkit.scheduler;

public interface BukkitTask {
    void cancel();
}
