// Stand-in for the host's API (Bukkit).
package org.bukkit;

import java.util.Locale;

import org.bukkit.plugin.java.JavaPlugin;

public record NamespacedKey(String namespace, String key) {
    public NamespacedKey(JavaPlugin plugin, String key) {
        // Bukkit also checks the key's characters and throws on invalid ones.
        this(plugin.getName().toLowerCase(Locale.ROOT), key.toLowerCase(Locale.ROOT));
    }
}
