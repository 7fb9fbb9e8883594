// Stand-in for the host's API (Bukkit).
package org.bukkit.event.entity;

import org.bukkit.entity.Item;
import org.bukkit.event.CancellableEvent;

public class ItemSpawnEvent extends CancellableEvent {
    private final Item item;

    public ItemSpawnEvent(Item item) {
        this.item = item;
    }

    public Item getEntity() {
        return item;
    }
}
