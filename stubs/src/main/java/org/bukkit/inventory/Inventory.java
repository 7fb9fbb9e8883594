// Stand-in for the host's API (Bukkit): a fixed number of slots, each empty or holding a stack.
package org.bukkit.inventory;

import java.util.HashMap;

public class Inventory {
    private final InventoryHolder holder;
    private final ItemStack[] items;
    private final String title;

    public Inventory(InventoryHolder holder, int size, String title) {
        this.holder = holder;
        this.items = new ItemStack[size];
        this.title = title;
    }

    public InventoryHolder getHolder() {
        return holder;
    }

    public int getSize() {
        return items.length;
    }

    public String getTitle() {
        return title;
    }

    public ItemStack getItem(int slot) {
        return items[slot];
    }

    public void setItem(int slot, ItemStack item) {
        items[slot] = item == null || item.getType().isAir() ? null : item;
    }

    public ItemStack[] getContents() {
        return items.clone();
    }

    public void clear() {
        java.util.Arrays.fill(items, null);
    }

    /** Tops up similar stacks to 64, then fills empty slots; gives back what did not fit, by argument index. */
    public HashMap<Integer, ItemStack> addItem(ItemStack... stacks) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int i = 0; i < stacks.length; i++) {
            int amount = stacks[i].getAmount();
            for (int s = 0; s < items.length && amount > 0; s++) {
                if (items[s] != null && items[s].isSimilar(stacks[i]) && items[s].getAmount() < 64) {
                    // Every material stacks to 64 here; Bukkit caps each stack at its material's
                    // maximum, such as 16 for ender pearls.
                    int moved = Math.min(amount, 64 - items[s].getAmount());
                    items[s].setAmount(items[s].getAmount() + moved);
                    amount -= moved;
                }
            }
            for (int s = 0; s < items.length && amount > 0; s++) {
                if (items[s] == null) {
                    items[s] = stacks[i].clone();
                    items[s].setAmount(Math.min(amount, 64));
                    amount -= items[s].getAmount();
                }
            }
            if (amount > 0) {
                ItemStack rest = stacks[i].clone();
                rest.setAmount(amount);
                left.put(i, rest);
            }
        }
        return left;
    }
}
