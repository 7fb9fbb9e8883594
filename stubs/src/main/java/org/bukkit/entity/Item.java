// Stand-in for the host's API (Bukkit): an item lying in the world.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.inventory.ItemStack;

public class Item extends Entity {
    private ItemStack stack;

    public Item(String name, Location location, ItemStack stack) {
        super(name, location);
        this.stack = stack.clone();
    }

    public ItemStack getItemStack() {
        return stack.clone();
    }

    public void setItemStack(ItemStack stack) {
        this.stack = stack.clone();
    }
}
