// Stand-in for the host's API (Bukkit): data kept on an entity under namespaced keys.
package org.bukkit.persistence;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.NamespacedKey;

public final class PersistentDataContainer {
    private final Map<NamespacedKey, Object> values = new ConcurrentHashMap<>();

    public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
        values.put(key, value);
    }

    public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
        Object value = values.get(key);
        // A value stored under another type gives null in this stub, unlike Bukkit, which throws
        // IllegalArgumentException.
        return type.getComplexType().isInstance(value) ? type.getComplexType().cast(value) : null;
    }

    public <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type) {
        return get(key, type) != null;
    }
}
