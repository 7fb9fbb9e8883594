// Stand-in for the host's API (Bukkit): an item's display name and lore.
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A concrete class in this stub, unlike Bukkit, where ItemMeta is an interface whose instances
 * come from the item factory.
 */
public class ItemMeta implements Cloneable {
    private String displayName;
    private List<String> lore;

    public boolean hasDisplayName() {
        return displayName != null;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String name) {
        displayName = name;
    }

    public boolean hasLore() {
        return lore != null && !lore.isEmpty();
    }

    public List<String> getLore() {
        return lore == null ? null : new ArrayList<>(lore);
    }

    public void setLore(List<String> lore) {
        this.lore = lore == null ? null : new ArrayList<>(lore);
    }

    @Override
    public ItemMeta clone() {
        try {
            ItemMeta copy = (ItemMeta) super.clone();
            copy.lore = lore == null ? null : new ArrayList<>(lore);
            return copy;
        } catch (CloneNotSupportedException ex) {
            throw new IllegalStateException(ex);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ItemMeta other && Objects.equals(displayName, other.displayName) && Objects.equals(getLore(), other.getLore());
    }

    @Override
    public int hashCode() {
        return Objects.hash(displayName, lore);
    }
}
