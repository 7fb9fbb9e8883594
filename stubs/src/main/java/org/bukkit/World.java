// Stand-in for the host's API (Bukkit): a world is a name and the entities in it.
package org.bukkit;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;

public final class World {
    private final String name;
    private final UUID uid = UUID.randomUUID();
    private final List<Entity> entities = new CopyOnWriteArrayList<>();

    public World(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public UUID getUID() {
        return uid;
    }

    public List<Entity> getEntities() {
        return entities;
    }

    public Block getBlockAt(int x, int y, int z) {
        return new Block(this, x, y, z);
    }
}
