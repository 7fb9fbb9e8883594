// Stand-in for the host's API (Bukkit).
package org.bukkit.event.player;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.CancellableEvent;
import org.bukkit.inventory.ItemStack;

public class PlayerInteractEvent extends CancellableEvent {
    private final Player player;
    private final ItemStack item;
    private final Block clicked;

    public PlayerInteractEvent(Player player, ItemStack item, Block clicked) {
        this.player = player;
        this.item = item;
        this.clicked = clicked;
        // As on the server, a click that reaches no block (in the air or on water) reports itself cancelled.
        setCancelled(clicked == null);
    }

    public Player getPlayer() {
        return player;
    }

    public ItemStack getItem() {
        return item;
    }

    public Block getClickedBlock() {
        return clicked;
    }
}
