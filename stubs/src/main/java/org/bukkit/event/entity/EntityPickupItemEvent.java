// Stand-in for the host's API (Bukkit).
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.event.CancellableEvent;

/**
 * Has no remaining count, unlike Bukkit's event.
 */
public class EntityPickupItemEvent extends CancellableEvent {
    private final Entity entity;
    private final Item item;

    public EntityPickupItemEvent(Entity entity, Item item) {
        this.entity = entity;
        this.item = item;
    }

    public Entity getEntity() {
        return entity;
    }

    public Item getItem() {
        return item;
    }
}
