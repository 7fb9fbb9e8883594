/*
 * Plugin entry point that wires the tracker, a persistence backend, the GUI, four event listeners
 * and the /antiboats command together. onEnable loads language strings first, then builds the
 * tracker, picks a store from storage.type and loads saved records into the tracker before any
 * listener or the command is registered. An asynchronous timer then writes the tracker back to the
 * store. The backend is chosen once per run: reloadPlugin rereads config, messages and tracker
 * settings and restarts autosave, but only warns if the storage type changed. onDisable stops
 * autosave, does a final save and closes the store.
 */
package org.dalvenor;

import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;
import org.dalvenor.antiboats.command.AntiBoatsCommand;
import org.dalvenor.antiboats.gui.GuiManager;
import org.dalvenor.antiboats.listener.DropPickupListener;
import org.dalvenor.antiboats.listener.InventoryLogListener;
import org.dalvenor.antiboats.listener.PlacementListener;
import org.dalvenor.antiboats.listener.VehicleTrackListener;
import org.dalvenor.antiboats.service.DataStore;
import org.dalvenor.antiboats.service.SqliteStore;
import org.dalvenor.antiboats.service.TrackerService;
import org.dalvenor.antiboats.service.YamlStore;
import org.dalvenor.antiboats.util.Lang;

public final class AntiBoats extends JavaPlugin {

  private TrackerService tracker;
  private DataStore store;
  private BukkitTask autosaveTask;
  private GuiManager guiManager;
  private Lang lang;

  @Override
  public void onEnable() {
    saveDefaultConfig();

    this.lang = new Lang(this);
    lang.reload();

    this.tracker = new TrackerService(this);
    this.store = createStore();
    // loadStore may swap the store field for a YAML store, so everything built below reads the
    // field afterwards and receives the backend that actually loaded.
    loadStore();

    this.guiManager = new GuiManager(this, tracker, lang);

    // Placement and drop listeners are kept as named instances because VehicleTrackListener and
    // InventoryLogListener are handed these same objects.
    PlacementListener placement = new PlacementListener(this);
    DropPickupListener drops = new DropPickupListener(this, tracker);

    Bukkit.getPluginManager().registerEvents(placement, this);
    Bukkit.getPluginManager().registerEvents(drops, this);

    Bukkit.getPluginManager().registerEvents(new VehicleTrackListener(this, tracker, placement, drops), this);
    Bukkit.getPluginManager().registerEvents(new InventoryLogListener(this, tracker, drops), this);

    PluginCommand cmd = getCommand("antiboats");
    if (cmd == null) {
      getLogger().severe("Command 'antiboats' not found in plugin.yml");
    } else {
      // The executor is given the store reference as it is now, so it is built only after
      // loadStore has settled which backend is live.
      AntiBoatsCommand executor = new AntiBoatsCommand(this, tracker, store, lang, guiManager);
      cmd.setExecutor(executor);
      cmd.setTabCompleter(executor);
    }

    startAutosave();
  }

  @Override
  public void onDisable() {
    // The timer is cancelled before the final save so no new periodic save is started while the
    // store is being flushed and closed.
    if (autosaveTask != null) {
      autosaveTask.cancel();
    }

    // The shutdown save passes true, while the periodic autosave passes false.
    store.saveFrom(tracker, true);
    store.close();
  }

public void reloadPlugin() {
  reloadConfig();

  lang.reload();

  tracker.reloadFromConfig();

  String wanted = getConfig().getString("storage.type", "sqlite");
  // Any value other than yaml counts as SQLite, matching the choice made in createStore.
  boolean wantYaml = "yaml".equalsIgnoreCase(wanted);
  boolean haveYaml = store instanceof YamlStore;

  if (wantYaml != haveYaml) {
    getLogger().warning(
        "storage.type was changed in config, but switching the storage backend requires a full server restart. "
      + "The previous backend stays active until then."
    );
  }

  // Restarting the timer applies a changed autosave-seconds value without a server restart.
  startAutosave();
}


  public void saveNow() {
    store.saveFrom(tracker, true);
  }

  /**
   * The language code is written to the config file before the reload, so Lang reads the new value
   * and it survives restarts.
   */
  public void setLanguage(String langCode) {
    getConfig().set("lang", langCode);
    saveConfig();
    lang.reload();
  }

  private void startAutosave() {
    if (autosaveTask != null) {
      autosaveTask.cancel();
    }

    // The interval has a floor of 5 seconds; the default 30 becomes 600 ticks at 20 ticks per
    // second, and a configured 2 is raised to 5, giving 100 ticks.
    long seconds = Math.max(5, getConfig().getLong("autosave-seconds", 30));
    long ticks = seconds * 20L;

    // The first save runs one full interval after scheduling, then repeats on that interval off
    // the main server thread.
    autosaveTask = Bukkit.getScheduler().runTaskTimerAsynchronously(this, () -> store.saveFrom(tracker, false), ticks, ticks);
  }

  private DataStore createStore() {
    String type = getConfig().getString("storage.type", "sqlite");

    if ("yaml".equalsIgnoreCase(type)) {
      getLogger().warning("Using YAML storage. SQLite is recommended for production servers.");
      return new YamlStore(this);
    }

    return new SqliteStore(this);
  }

  /**
   * If the configured backend throws a RuntimeException while loading, it is closed and replaced
   * by a YAML store for the rest of the run; a failure in that YAML load is not caught and
   * propagates out of onEnable.
   */
  private void loadStore() {
    try {
      store.loadInto(tracker);
    } catch (RuntimeException ex) {
      getLogger().severe("Failed to load configured storage: " + ex.getMessage());

      getLogger().severe("Falling back to YAML storage for this run.");

      store.close();
      store = new YamlStore(this);
      store.loadInto(tracker);
    }
  }
}
