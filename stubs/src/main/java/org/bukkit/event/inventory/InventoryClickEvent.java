// Stand-in for the host's API (Bukkit): a click on a raw slot of a view; slots past the top inventory are the player's own.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent extends InventoryEvent {
    private final int rawSlot;
    private final boolean shift;
    private final boolean right;

    public InventoryClickEvent(InventoryView view, int rawSlot, boolean shift, boolean right) {
        super(view);
        this.rawSlot = rawSlot;
        this.shift = shift;
        this.right = right;
    }

    public HumanEntity getWhoClicked() {
        return getPlayer();
    }

    public int getRawSlot() {
        return rawSlot;
    }

    /** The slot within the clicked inventory. */
    public int getSlot() {
        int top = getView().getTopInventory().getSize();
        return rawSlot < top ? rawSlot : rawSlot - top;
    }

    public Inventory getClickedInventory() {
        return rawSlot < getView().getTopInventory().getSize() ? getView().getTopInventory() : getView().getBottomInventory();
    }

    public ItemStack getCurrentItem() {
        return getClickedInventory().getItem(getSlot());
    }

    public boolean isShiftClick() {
        return shift;
    }

    public boolean isRightClick() {
        return right;
    }
}
