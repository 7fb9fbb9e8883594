/*
 * Handles /antiboats and its tab completion by sending the first argument to one private handler
 * per subcommand, all working on records held by the tracker. Each handler checks the sender type
 * and the antiboats.use or antiboats.admin permission itself. Text comes from Lang keys filled
 * with placeholder maps and is sent through Text.send, with player names passed through Text.safe
 * first. A handler returns false only when a required id or name argument is missing, which makes
 * Bukkit show the usage text; every other outcome, including denied permission, returns true.
 */
package org.dalvenor.antiboats.command;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.dalvenor.AntiBoats;
import org.dalvenor.antiboats.gui.GuiManager;
import org.dalvenor.antiboats.model.TrackedRecord;
import org.dalvenor.antiboats.service.DataStore;
import org.dalvenor.antiboats.service.TrackerService;
import org.dalvenor.antiboats.util.ItemCodec;
import org.dalvenor.antiboats.util.Lang;
import org.dalvenor.antiboats.util.Text;

public final class AntiBoatsCommand implements TabExecutor {

  /**
   * When the near radius is missing or not a number it falls back to 200 blocks, and any value is
   * clamped to 1..5000.
   */
  private static final int DEFAULT_NEAR_RADIUS = 200;
  private static final int MAX_NEAR_RADIUS = 5000;

  private final AntiBoats plugin;
  private final TrackerService tracker;
  private final DataStore store;
  private final Lang lang;
  private final GuiManager guiManager;

  public AntiBoatsCommand(AntiBoats plugin, TrackerService tracker, DataStore store, Lang lang, GuiManager guiManager) {
    this.plugin = plugin;
    this.tracker = tracker;
    this.store = store;
    this.lang = lang;
    this.guiManager = guiManager;
  }

  @Override
  public boolean onCommand(@NotNull CommandSender s, @NotNull Command c, @NotNull String label, @NotNull String[] args) {
    // With no arguments, a player holding antiboats.use gets the GUI; the console or a player
    // without that permission gets the help text instead.
    if (args.length == 0) {
      if (s instanceof Player p && s.hasPermission("antiboats.use")) {
        guiManager.openMainMenu(p);
        return true;
      }
      help(s);
      return true;
    }

    // Lowercasing with Locale.ROOT keeps subcommand matching independent of the server's default
    // locale.
    String sub = args[0].toLowerCase(Locale.ROOT);
    return switch (sub) {
      case "help" -> { help(s); yield true; }
      case "gui", "menu" -> gui(s);
      case "reload" -> reload(s);
      case "save" -> save(s);
      case "list" -> list(s, args);
      case "near" -> near(s, args);
      case "tp" -> tp(s, args);
      case "show" -> show(s, args);
      case "remove" -> remove(s, args);
      case "user" -> user(s, args);
      // Unknown subcommands print help and return true rather than falling through to Bukkit's
      // usage message.
      default -> { help(s); yield true; }
    };
  }

  private boolean gui(CommandSender s) {
    if (s instanceof Player p) {
      if (!s.hasPermission("antiboats.use")) return noPerm(s);
      guiManager.openMainMenu(p);
      return true;
    }
    Text.send(s, lang.raw("only-player"));
    return true;
  }

  private void help(CommandSender s) {
    Text.send(s, lang.raw("help.1"));
    Text.send(s, lang.raw("help.2"));
    Text.send(s, lang.raw("help.3"));
    Text.send(s, lang.raw("help.4"));
    Text.send(s, lang.raw("help.5"));
    Text.send(s, lang.raw("help.6"));
    Text.send(s, lang.raw("help.7"));
    Text.send(s, lang.raw("help.8"));
  }

  private boolean reload(CommandSender s) {
    if (!s.hasPermission("antiboats.admin")) return noPerm(s);
    plugin.reloadPlugin();
    Text.send(s, lang.raw("reloaded"));
    return true;
  }

  private boolean save(CommandSender s) {
    if (!s.hasPermission("antiboats.admin")) return noPerm(s);
    store.saveFrom(tracker, true);
    Text.send(s, lang.raw("saved"));
    return true;
  }

  private boolean list(CommandSender s, String[] args) {
    if (!s.hasPermission("antiboats.use")) return noPerm(s);

    // Destroyed records are included only when the second argument is all, in any case.
    boolean includeDestroyed = args.length >= 2 && "all".equalsIgnoreCase(args[1]);

    int shown = 0;
    for (TrackedRecord r : tracker.listSorted(includeDestroyed)) {
      // A null inventory list is counted as zero items.
      int items = r.inventoryEntries == null ? 0 : r.inventoryEntries.size();
      String status = r.destroyed ? " &4[DESTROYED]" : "";
      Text.send(s, "&7#" + r.id + " &f" + r.type
          + " &7" + r.world + " &a" + r.x + " " + r.y + " " + r.z
          + " &8items:" + items
          + (r.placerName != null ? (" &8by " + Text.safe(r.placerName)) : "")
          + status);
      shown++;
      // Output stops after 120 records, so the count reported afterwards is the number printed,
      // not the number of matches.
      if (shown >= 120) break;
    }

    Text.send(s, lang.tr("list.shown", Map.of("count", String.valueOf(shown))));
    return true;
  }

  /**
   * Collects every record, destroyed ones included, whose placer name matches the argument
   * ignoring case; records with no placer name are skipped.
   */
  private boolean user(CommandSender s, String[] args) {
    if (!s.hasPermission("antiboats.use")) return noPerm(s);
    if (args.length < 2) return false;

    String name = args[1];
    String nameLc = name.toLowerCase(Locale.ROOT);

    List<Long> active = new ArrayList<>();
    List<Long> destroyed = new ArrayList<>();

    for (TrackedRecord r : tracker.listSorted(true)) {
      if (r.placerName == null) continue;
      if (!r.placerName.toLowerCase(Locale.ROOT).equals(nameLc)) continue;
      if (r.destroyed) destroyed.add(r.id);
      else active.add(r.id);
    }

    // Ids are sorted numerically so the output order does not depend on the order listSorted
    // returns.
    Collections.sort(active);
    Collections.sort(destroyed);

    Text.send(s, lang.tr("user.header", Map.of("name", Text.safe(name))));
    String activeStr = active.isEmpty() ? lang.raw("none") : joinIds(active);
    String destroyedStr = destroyed.isEmpty() ? lang.raw("none") : joinIds(destroyed);
    Text.send(s, lang.tr("user.active", Map.of("list", activeStr)));
    Text.send(s, lang.tr("user.destroyed", Map.of("list", destroyedStr)));

    return true;
  }

  /**
   * Formats ids as hash-prefixed, comma-separated text; for example [3, 7] becomes #3, #7.
   */
  private String joinIds(List<Long> ids) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < ids.size(); i++) {
      if (i > 0) sb.append(", ");
      sb.append("#").append(ids.get(i));
    }
    return sb.toString();
  }

  private boolean near(CommandSender s, String[] args) {
    if (!(s instanceof Player p)) {
      Text.send(s, lang.raw("only-player"));
      return true;
    }
    if (!s.hasPermission("antiboats.use")) return noPerm(s);

    // A non-numeric radius becomes 200 and a negative one is clamped up to 1.
    int radius = args.length >= 2 ? parseInt(args[1], DEFAULT_NEAR_RADIUS) : DEFAULT_NEAR_RADIUS;
    radius = clamp(radius, 1, MAX_NEAR_RADIUS);
    // Squared distances are compared in long so no square root is needed and large coordinate
    // differences cannot overflow int. For example, radius = 200 gives radiusSq = 40000.
    long radiusSq = (long) radius * radius;

    int shown = 0;
    for (TrackedRecord rec : tracker.listSorted(false)) {
      // Only records in the player's current world are considered, matched by world name.
      if (!p.getWorld().getName().equals(rec.world)) continue;
      int dx = rec.x - p.getLocation().getBlockX();
      int dy = rec.y - p.getLocation().getBlockY();
      int dz = rec.z - p.getLocation().getBlockZ();
      long d2 = (long) dx * dx + (long) dy * dy + (long) dz * dz;
      // Example: a player at 0 64 0 and a record at 120 64 160 give d2 = 14400 + 0 + 25600 =
      // 40000, which is exactly within the default radius 200.
      if (d2 <= radiusSq) {
        int items = rec.inventoryEntries == null ? 0 : rec.inventoryEntries.size();
        Text.send(p, "&7#" + rec.id + " &f" + rec.type
            + " &a" + rec.x + " " + rec.y + " " + rec.z
            + " &8items:" + items
            + (rec.placerName != null ? (" &8by " + Text.safe(rec.placerName)) : ""));
        shown++;
        // At most 60 nearby records are printed.
        if (shown >= 60) break;
      }
    }

    Text.send(p, lang.tr("list.shown", Map.of("count", String.valueOf(shown))));
    return true;
  }

  private boolean tp(CommandSender s, String[] args) {
    if (!(s instanceof Player p)) {
      Text.send(s, lang.raw("only-player"));
      return true;
    }
    if (!s.hasPermission("antiboats.admin")) return noPerm(s);
    if (args.length < 2) return false;

    // An unparsable id becomes -1; when no record has that id, the not-found message shows -1.
    long id = parseLong(args[1], -1L);
    TrackedRecord r = tracker.getById(id);
    if (r == null) {
      Text.send(p, lang.tr("not-found", Map.of("id", String.valueOf(id))));
      return true;
    }

    var w = Bukkit.getWorld(r.world);
    if (w == null) {
      Text.send(p, lang.tr("world-not-loaded", Map.of("world", r.world)));
      return true;
    }

    // Lands the player on the block centre, offset 0.5 on x and z, one block above the recorded y.
    p.teleport(new Location(w, r.x + 0.5, r.y + 1, r.z + 0.5));
    return true;
  }

  private boolean show(CommandSender s, String[] args) {
    if (!s.hasPermission("antiboats.use")) return noPerm(s);
    if (args.length < 2) return false;

    long id = parseLong(args[1], -1L);
    TrackedRecord r = tracker.getById(id);
    if (r == null) {
      Text.send(s, lang.tr("not-found", Map.of("id", String.valueOf(id))));
      return true;
    }

    // SimpleDateFormat formats in the server's default time zone.
    SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");

    String status = r.destroyed ? " &4[DESTROYED]" : "";

    Text.send(s, lang.tr("show.header", Map.of("id", String.valueOf(r.id), "type", String.valueOf(r.type), "status", status)));
    Text.send(s, lang.tr("show.world", Map.of("world", r.world)));
    Text.send(s, lang.tr("show.xyz", Map.of("x", String.valueOf(r.x), "y", String.valueOf(r.y), "z", String.valueOf(r.z))));

    if (r.placerName != null) Text.send(s, lang.tr("show.placer", Map.of("placer", Text.safe(r.placerName))));
    // A timestamp of zero or below is treated as unset and its line is omitted.
    if (r.firstSeenMillis > 0) Text.send(s, lang.tr("show.firstseen", Map.of("time", df.format(new Date(r.firstSeenMillis)))));
    if (r.lastSeenMillis > 0) Text.send(s, lang.tr("show.lastseen", Map.of("time", df.format(new Date(r.lastSeenMillis)))));

    if (r.destroyed) {
      if (r.destroyedMillis > 0) Text.send(s, lang.tr("show.destroyedat", Map.of("time", df.format(new Date(r.destroyedMillis)))));
      if (r.destroyerName != null) Text.send(s, lang.tr("show.destroyedby", Map.of("who", Text.safe(r.destroyerName))));
    }

    // When inventory logging is off, the method returns here, so the audit section below is
    // skipped too.
    if (!tracker.isInventoryEnabled()) {
      Text.send(s, lang.raw("inv.disabled"));
      return true;
    }

    // The line limit has a floor of 10, so a configured 3 still allows 10 lines.
    int maxLines = Math.max(10, plugin.getConfig().getInt("inventory-log.show-max-lines", 60));

    if (r.inventoryEntries == null || r.inventoryEntries.isEmpty()) {
      Text.send(s, lang.raw("inv.empty"));
    } else {
      Text.send(s, lang.tr("inv.header", Map.of("stacks", String.valueOf(r.inventoryEntries.size()))));
      List<String> lines = ItemCodec.makeHumanSummary(r.inventoryEntries, maxLines);
      for (String line : lines) {
        Text.send(s, lang.tr("inv.line", Map.of("text", line)));
      }
      if (r.inventoryEntries.size() > maxLines) {
        Text.send(s, lang.raw("inv.truncated"));
      }
    }

    if (tracker.isAuditEnabled()) {
      int lastN = Math.max(5, plugin.getConfig().getInt("inventory-log.audit-show-last", 25));
      if (r.audit == null || r.audit.isEmpty()) {
        Text.send(s, lang.raw("audit.empty"));
      } else {
        int count = Math.min(lastN, r.audit.size());
        Text.send(s, lang.tr("audit.header", Map.of("count", String.valueOf(count))));
        // Shows only the last lastN entries; with 40 audit entries and lastN = 25, start = 15 and
        // indices 15 to 39 are printed, matching count = 25.
        int start = Math.max(0, r.audit.size() - lastN);
        for (int i = start; i < r.audit.size(); i++) {
          Map<String, Object> e = r.audit.get(i);
          Object timeObj = e.get("time");
          // A missing or non-numeric time is printed as unknown instead of failing.
          String ts = timeObj instanceof Number time ? df.format(new Date(time.longValue())) : "unknown";

          String who = "UNKNOWN";
          Object actorName = e.get("actorName");
          Object source = e.get("source");
          // The actor name is preferred, then the source, then the literal UNKNOWN.
          if (actorName != null) who = actorName.toString();
          else if (source != null) who = source.toString();

          Object changes = e.get("changes");
          // String.valueOf prints null when an entry has no changes value.
          Text.send(s, lang.tr("audit.line", Map.of("time", ts, "who", Text.safe(who), "changes", String.valueOf(changes))));
        }
      }
    }

    return true;
  }

  private boolean remove(CommandSender s, String[] args) {
    if (!s.hasPermission("antiboats.admin")) return noPerm(s);
    if (args.length < 2) return false;

    long id = parseLong(args[1], -1L);
    TrackedRecord r = tracker.getById(id);
    if (r == null) {
      Text.send(s, lang.raw("not-found-generic"));
      return true;
    }

    // Removing the live entity happens only when the config allows it; by default only the
    // tracking record is deleted.
    boolean allowEntityRemove = plugin.getConfig().getBoolean("remove-command.allow-entity-remove", false);

    if (allowEntityRemove) {
      Entity e = Bukkit.getEntity(r.entityUuid);
      // Bukkit.getEntity returns null for an entity that is not loaded, in which case nothing is
      // removed from the world.
      if (e != null) e.remove();
    }

    // The record is dropped from the tracker whether or not a world entity was found and removed.
    tracker.removeById(id);

    // The extra text reflects the config setting, not whether an entity was actually removed.
    String extra = allowEntityRemove ? lang.raw("removed-extra-entity") : "";
    Text.send(s, lang.tr("removed-log", Map.of("id", String.valueOf(id), "extra", extra)));
    return true;
  }

  /**
   * Returns true so Bukkit does not also print the usage message after the permission notice.
   */
  private boolean noPerm(CommandSender s) {
    Text.send(s, lang.raw("no-permission"));
    return true;
  }

  private int parseInt(String v, int def) {
    // Any parse exception yields the default, so handlers never fail on malformed numbers.
    try { return Integer.parseInt(v); } catch (Exception e) { return def; }
  }

  private long parseLong(String v, long def) {
    try { return Long.parseLong(v); } catch (Exception e) { return def; }
  }

  private int clamp(int val, int min, int max) {
    // For example, clamp(9000, 1, 5000) yields 5000 and clamp(0, 1, 5000) yields 1.
    return Math.max(min, Math.min(max, val));
  }

  @Nullable
  @Override
  public List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command, @NotNull String alias, @NotNull String[] args) {
    List<String> out = new ArrayList<>();
    if (args.length == 1) {
      String a = args[0].toLowerCase(Locale.ROOT);
      addIfStarts(out, "gui", a);
      addIfStarts(out, "menu", a);
      addIfStarts(out, "help", a);
      addIfStarts(out, "list", a);
      addIfStarts(out, "near", a);
      addIfStarts(out, "show", a);
      addIfStarts(out, "user", a);
      // Admin subcommands are suggested only to senders holding antiboats.admin.
      if (sender.hasPermission("antiboats.admin")) {
        addIfStarts(out, "tp", a);
        addIfStarts(out, "remove", a);
        addIfStarts(out, "reload", a);
        addIfStarts(out, "save", a);
      }
      return out;
    }
    if (args.length == 2) {
      String sub = args[0].toLowerCase(Locale.ROOT);
      String a1 = args[1].toLowerCase(Locale.ROOT);
      if ("list".equals(sub)) {
        if ("all".startsWith(a1)) out.add("all");
        return out;
      }
      if ("tp".equals(sub) || "show".equals(sub) || "remove".equals(sub)) {
        // Id and placer-name suggestions come from the tracker, capped at 80 entries.
        return tracker.collectIdSuggestions(a1, 80);
      }
      if ("near".equals(sub)) {
        // Fixed radius suggestions, filtered by the typed prefix.
        for (String v : List.of("50", "100", "200", "500")) {
          if (v.startsWith(a1)) out.add(v);
        }
        return out;
      }
      if ("user".equals(sub)) {
        return tracker.collectPlacerNames(a1, 80);
      }
    }
    return out;
  }

  private void addIfStarts(List<String> out, String option, String starts) {
    // A null or empty prefix matches every option, so an empty first argument lists all permitted
    // subcommands.
    if (starts == null || starts.isEmpty() || option.startsWith(starts)) out.add(option);
  }
}
