/*
 * A 27-slot admin menu with buttons to reload the plugin, save now, cycle the language and return
 * to the main menu. Every click first checks the admin permission and closes the menu if it is
 * missing; reload and language change reopen the settings so the menu is rebuilt from current
 * state.
 */
package org.dalvenor.antiboats.gui;

import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.dalvenor.antiboats.util.Text;

public final class SettingsGui extends GuiManager.GuiHolder {
    private static final int SLOT_RELOAD = 10;
    private static final int SLOT_SAVE = 12;
    private static final int SLOT_LANGUAGE = 14;
    private static final int SLOT_BACK = 16;

    public SettingsGui(GuiManager manager, Player viewer) {
        super(manager, viewer);
    }

    @Override
    public Inventory buildInventory() {
        createInventory(27, manager.getLang().raw("gui.settings-title"));
        // Every slot gets filler first, so unassigned slots show filler and fall to the empty
        // default branch on click.
        fill(filler());

        inventory.setItem(SLOT_RELOAD, item(Material.COMMAND_BLOCK, manager.getLang().raw("gui.reload"),
                manager.getLang().raw("gui.reload-lore")));
        inventory.setItem(SLOT_SAVE, item(Material.WRITABLE_BOOK, manager.getLang().raw("gui.save"),
                manager.getLang().raw("gui.save-lore")));
        inventory.setItem(SLOT_LANGUAGE, item(Material.NAME_TAG, manager.getLang().raw("gui.language"),
                manager.getLang().tr("gui.language-current", "lang", manager.getLang().currentCode()),
                manager.getLang().raw("gui.language-lore")));
        inventory.setItem(SLOT_BACK, item(Material.ARROW, manager.getLang().raw("gui.back-menu")));
        return inventory;
    }

    @Override
    public void onClick(int slot, ItemStack item, boolean shift, boolean rightClick) {
        // Checked per click, so a viewer who loses the permission while the menu is open has it
        // closed on their next click.
        if (!viewer.hasPermission("antiboats.admin")) {
            viewer.closeInventory();
            return;
        }

        switch (slot) {
            case SLOT_RELOAD -> {
                manager.getPlugin().reloadPlugin();
                Text.send(viewer, manager.getLang().raw("reloaded"));
                // Reopened so the menu is rebuilt after the reload rather than keeping the old
                // items.
                manager.openSettings(viewer);
            }
            case SLOT_SAVE -> {
                // Saving leaves the menu open as it is; no rebuild is needed.
                manager.getPlugin().saveNow();
                Text.send(viewer, manager.getLang().raw("saved"));
            }
            case SLOT_LANGUAGE -> switchLanguage();
            case SLOT_BACK -> manager.openMainMenu(viewer);
            default -> {
            }
        }
    }

    private void switchLanguage() {
        List<String> codes = manager.getLang().availableCodes();
        if (codes.isEmpty()) {
            return;
        }
        int current = codes.indexOf(manager.getLang().currentCode());
        // Cycling: with codes [en, de, fr], de moves to fr, fr wraps to en, and a current code
        // missing from the list starts at en.
        int targetIndex = current < 0 ? 0 : (current + 1) % codes.size();
        String target = codes.get(targetIndex);
        // The message below is built after the language is set.
        manager.getPlugin().setLanguage(target);
        Text.send(viewer, manager.getLang().tr("gui.language-changed", "lang", target));
        manager.openSettings(viewer);
    }
}
