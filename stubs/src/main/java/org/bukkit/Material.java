// Stand-in for the host's API (Bukkit): the materials the plug-in names, and a few plain items.
package org.bukkit;

import java.util.Locale;

public enum Material {
    AIR, ARROW, BARRIER, BOOK, CHEST, CLOCK, COBBLESTONE, COMMAND_BLOCK, COMPARATOR, COMPASS, DARK_OAK_DOOR,
    DIAMOND, DIRT, ENDER_PEARL, GOLD_INGOT, GRAY_STAINED_GLASS_PANE, BLACK_STAINED_GLASS_PANE, HOPPER, IRON_INGOT,
    NAME_TAG, PAPER, PLAYER_HEAD, RECOVERY_COMPASS, STONE, TNT, WRITABLE_BOOK,
    MINECART, CHEST_MINECART, HOPPER_MINECART,
    OAK_BOAT, OAK_CHEST_BOAT, SPRUCE_CHEST_BOAT, BIRCH_CHEST_BOAT, JUNGLE_CHEST_BOAT, ACACIA_CHEST_BOAT,
    DARK_OAK_CHEST_BOAT, MANGROVE_CHEST_BOAT, CHERRY_CHEST_BOAT;

    /** The material of that name, with or without the minecraft: prefix and in any case; null when unknown. */
    public static Material matchMaterial(String name) {
        if (name == null) return null;
        String plain = name.toUpperCase(Locale.ROOT).replace("MINECRAFT:", "").replace(' ', '_');
        try {
            return valueOf(plain);
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }

    public boolean isAir() {
        return this == AIR;
    }
}
