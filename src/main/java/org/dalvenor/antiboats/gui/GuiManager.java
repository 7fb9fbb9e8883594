/*
 * Opens each menu screen and keeps a map from player UUID to the screen that player has open, so
 * clicks and closes can be routed to it. Every open method builds a screen, and the private open
 * step stores that screen in the map before showing its inventory. The click and close handlers
 * look up the stored screen and act only when the event's inventory belongs to it. A close that
 * matches the stored screen removes the entry, and forget removes it outright. Screens extend
 * GuiHolder, which owns the inventory and supplies item-building helpers.
 */
package org.dalvenor.antiboats.gui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.dalvenor.AntiBoats;
import org.dalvenor.antiboats.service.TrackerService;
import org.dalvenor.antiboats.util.Lang;
import org.dalvenor.antiboats.util.Text;

/**
 * Opens the menus and remembers which one each player has open, so clicks and closes reach the
 * right screen.
 */
public final class GuiManager {
    private final AntiBoats plugin;
    private final TrackerService tracker;
    private final Lang lang;
    /**
     * At most one screen per player. Each open replaces the entry, and it stays until a matching
     * close or forget, so isGuiOpen is true in between.
     */
    private final Map<UUID, GuiHolder> open = new HashMap<>();

    public GuiManager(AntiBoats plugin, TrackerService tracker, Lang lang) {
        this.plugin = plugin;
        this.tracker = tracker;
        this.lang = lang;
        Bukkit.getPluginManager().registerEvents(new GuiClickListener(this), plugin);
    }

    public AntiBoats getPlugin() {
        return plugin;
    }

    public TrackerService getTracker() {
        return tracker;
    }

    public Lang getLang() {
        return lang;
    }

    public void openMainMenu(Player viewer) {
        open(new MainMenuGui(this, viewer));
    }

    /**
     * These overloads fill in StatusFilter.ALL and a null player, so all three end in the same
     * constructor call.
     */
    public void openBoatList(Player viewer, BoatListGui.Filter filter, int page) {
        openBoatList(viewer, filter, BoatListGui.StatusFilter.ALL, page, null);
    }

    public void openBoatList(Player viewer, BoatListGui.Filter filter, int page, String player) {
        openBoatList(viewer, filter, BoatListGui.StatusFilter.ALL, page, player);
    }

    public void openBoatList(Player viewer, BoatListGui.Filter filter, BoatListGui.StatusFilter status, int page, String player) {
        open(new BoatListGui(this, viewer, filter, status, page, player));
    }

    public void openBoatInfo(Player viewer, long id) {
        open(new BoatInfoGui(this, viewer, id));
    }

    public void openContents(Player viewer, long id) {
        open(new ContainerContentsGui(this, viewer, id));
    }

    public void openHistory(Player viewer, long id, int page) {
        open(new InventoryAuditView(this, viewer, id, page));
    }

    public void openPlayerSelect(Player viewer, int page) {
        open(new PlayerSelectGui(this, viewer, page));
    }

    public void openSettings(Player viewer) {
        open(new SettingsGui(this, viewer));
    }

    public boolean isGuiOpen(Player player) {
        return open.containsKey(player.getUniqueId());
    }

    public void forget(Player player) {
        open.remove(player.getUniqueId());
    }

    public void handleClick(InventoryClickEvent e) {
        if (!(e.getWhoClicked() instanceof Player player)) return;
        GuiHolder holder = open.get(player.getUniqueId());
        if (holder == null) return;
        Inventory top = e.getView().getTopInventory();
        // Raw slots number the top inventory first: a 54-slot menu has 0..53, the player's own
        // inventory starts at 54, and clicks outside the window are negative, so the bounds test
        // keeps only menu slots.
        int slot = e.getRawSlot();
        // Only clicks in the menu itself reach the screen; the listener has already cancelled
        // the rest.
        if (slot < 0 || slot >= top.getSize() || !isMenu(top, holder)) return;
        // The screen gets the item under the cursor, which may be null or a filler pane, so each
        // onClick decides by slot.
        holder.onClick(slot, e.getCurrentItem(), e.isShiftClick(), e.isRightClick());
    }

    public void handleClose(InventoryCloseEvent e) {
        if (!(e.getPlayer() instanceof Player player)) return;
        GuiHolder holder = open.get(player.getUniqueId());
        // Closing an older menu (fired while the next one opens) keeps the new one.
        if (holder != null && isMenu(e.getInventory(), holder)) {
            // Example: menu A is open and menu B opens. B is already stored, so the close of A
            // fails isMenu against B and B stays.
            open.remove(player.getUniqueId());
        }
    }

    private void open(GuiHolder holder) {
        // buildInventory must go through createInventory, which stores the inventory on the
        // holder, because isMenu compares against that stored inventory.
        Inventory inv = holder.buildInventory();
        // Remembered before opening, because openInventory fires the close of the previous menu.
        open.put(holder.viewer.getUniqueId(), holder);
        holder.viewer.openInventory(inv);
    }

    private static boolean isMenu(Inventory inv, GuiHolder holder) {
        // Either test is enough: the same inventory object, or an inventory whose holder is this
        // screen.
        return inv != null && (inv == holder.inventory || inv.getHolder() == holder);
    }

    /**
     * Base of every screen: it is the holder of its own inventory and gets the clicks made in it.
     */
    public abstract static class GuiHolder implements InventoryHolder {
        protected final GuiManager manager;
        protected final Player viewer;
        /**
         * Null until createInventory runs, so fill, fillRow and getInventory are only usable after
         * it.
         */
        protected Inventory inventory;

        protected GuiHolder(GuiManager manager, Player viewer) {
            this.manager = manager;
            this.viewer = viewer;
        }

        @Override
        public Inventory getInventory() {
            return inventory;
        }

        public abstract Inventory buildInventory();

        public abstract void onClick(int slot, ItemStack item, boolean shift, boolean right);

        protected Inventory createInventory(int size, String title) {
            // Passing the screen as the holder makes getHolder() return it, which is one of the
            // two ways isMenu recognises the menu.
            inventory = Bukkit.createInventory(this, size, colorize(title));
            return inventory;
        }

        protected void fill(ItemStack item) {
            for (int i = 0; i < inventory.getSize(); i++) {
                inventory.setItem(i, item);
            }
        }

        protected void fillRow(int row, ItemStack item) {
            // Row r covers slots r*9 to r*9+8, capped at the size. Row 5 of 54 slots is 45..53,
            // while row 5 of 27 slots sets nothing.
            for (int i = row * 9; i < row * 9 + 9 && i < inventory.getSize(); i++) {
                inventory.setItem(i, item);
            }
        }

        protected ItemStack filler() {
            return item(Material.GRAY_STAINED_GLASS_PANE, " ");
        }

        protected ItemStack item(Material material, String name, String... lore) {
            return item(material, name, Arrays.asList(lore));
        }

        protected ItemStack item(Material material, String name, List<String> lore) {
            ItemStack stack = new ItemStack(material);
            ItemMeta meta = stack.getItemMeta();
            // With no meta, the stack comes back without a name or lore.
            if (meta == null) return stack;
            meta.setDisplayName(colorize(name));
            // Empty lore leaves the lore unset instead of writing an empty list.
            if (!lore.isEmpty()) {
                List<String> lines = new ArrayList<>();
                for (String line : lore) {
                    lines.add(colorize(line));
                }
                meta.setLore(lines);
            }
            stack.setItemMeta(meta);
            return stack;
        }

        protected String colorize(String text) {
            return Text.colorize(text);
        }
    }
}
