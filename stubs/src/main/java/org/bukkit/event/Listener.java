// Stand-in for the host's API (Bukkit).
package org.bukkit.event;

public interface Listener {
}
