// Host stand-in: a small console that plays the server's part for the plug-in (not a Minecraft server).
// It loads the plug-in named by plugin.yml, reads lines from standard input, fires the game's events,
// runs commands and shows menus. See README.md for the lines it takes.
package host;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.ChestBoat;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.entity.Vehicle;
import org.bukkit.entity.minecart.HopperMinecart;
import org.bukkit.entity.minecart.StorageMinecart;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.ItemMergeEvent;
import org.bukkit.event.entity.ItemSpawnEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryMoveItemEvent;
import org.bukkit.event.inventory.InventoryPickupItemEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.vehicle.VehicleCreateEvent;
import org.bukkit.event.vehicle.VehicleDestroyEvent;
import org.bukkit.event.vehicle.VehicleMoveEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public final class Console {
    private final Map<String, Player> players = new HashMap<>();
    private final Map<String, Entity> labelled = new HashMap<>();
    private JavaPlugin plugin;
    private int vehicles;
    private int items;

    /** Starts a server in that folder, printing to out, and enables the plug-in. */
    @SuppressWarnings("unchecked")
    public Console(File serverFolder, PrintStream out) throws Exception {
        Bukkit.reset(out);
        Bukkit.createWorld("world");
        Map<String, Object> description;
        try (InputStream in = Console.class.getClassLoader().getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(in);
        }
        Map<String, Map<String, Object>> permissions = (Map<String, Map<String, Object>>) description.getOrDefault("permissions", Map.of());
        permissions.forEach((name, p) -> Bukkit.setPermissionDefault(name, String.valueOf(p.getOrDefault("default", "op"))));
        Map<String, String> usages = new HashMap<>();
        ((Map<String, Map<String, Object>>) description.getOrDefault("commands", Map.of()))
                .forEach((name, c) -> usages.put(name, String.valueOf(c.getOrDefault("usage", ""))));
        plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
        plugin.init((String) description.get("name"), new File(serverFolder, "plugins"), usages);
        try {
            plugin.onEnable();
        } catch (RuntimeException ex) {
            Bukkit.print("[SEVERE] Error occurred while enabling " + plugin.getName() + ": " + ex);
            plugin = null;
        }
        Bukkit.getScheduler().tick();
    }

    public static void main(String[] args) throws Exception {
        Console console = new Console(new File(args.length > 0 ? args[0] : "."), System.out);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            if (!console.exec(line)) return;
        }
        console.stop();
    }

    /** Runs one line; false once the server has stopped. */
    public boolean exec(String line) {
        String[] a = line.trim().split("\\s+");
        if (a[0].isEmpty() || a[0].startsWith("#")) return true;
        try {
            switch (a[0]) {
                case "stop" -> {
                    stop();
                    return false;
                }
                case "join" -> join(a);
                case "goto" -> {
                    World world = Bukkit.createWorld(a[2]);
                    player(a[1]).moveTo(new Location(world, num(a[3]), num(a[4]), num(a[5])));
                }
                case "run", "tab" -> command(a[0].equals("tab"), a[1], line.stripLeading().split("\\s+", 3)[2]);
                case "place" -> place(a);
                case "move" -> {
                    Vehicle v = vehicle(a[1]);
                    v.moveTo(new Location(v.getWorld(), num(a[2]), num(a[3]), num(a[4])));
                    call(new VehicleMoveEvent(v));
                }
                case "open" -> player(a[1]).openInventory(vehicle(a[2]).getInventory());
                case "put" -> click(player(a[1]), Integer.parseInt(a[2]), false, false, true,
                        new ItemStack(material(a[3]), Integer.parseInt(a[4])));
                case "take" -> click(player(a[1]), Integer.parseInt(a[2]), false, false, true, null);
                case "click" -> click(player(a[1]), Integer.parseInt(a[2]), a.length > 3 && a[3].equals("shift"),
                        a.length > 3 && a[3].equals("right"), false, null);
                case "close" -> player(a[1]).closeInventory();
                case "hopper" -> hopper(vehicle(a[1]), new ItemStack(material(a[2]), Integer.parseInt(a[3])));
                case "break" -> breakVehicle(vehicle(a[1]), a.length > 2 ? player(a[2]) : null);
                case "drop" -> {
                    Player p = player(a[1]);
                    Item item = spawnItem(p.getLocation(), new ItemStack(material(a[2]), Integer.parseInt(a[3])));
                    // The dropped stack is made fresh rather than taken from the player's
                    // inventory, so cancelling only removes the item. A real server takes the
                    // stack from the inventory and gives it back when the event is cancelled.
                    if (call(new PlayerDropItemEvent(p, item))) item.remove();
                    else Bukkit.print(item.getName());
                }
                case "pickup" -> {
                    Player p = player(a[1]);
                    Item item = item(a[2]);
                    if (!call(new EntityPickupItemEvent(p, item))) {
                        // The item is removed whole even when addItem cannot fit all of it. A real
                        // server leaves the part that does not fit on the ground.
                        p.getInventory().addItem(item.getItemStack());
                        item.remove();
                    }
                }
                case "hopperpickup" -> {
                    if (!(vehicle(a[1]) instanceof HopperMinecart hopper)) throw new IllegalArgumentException(a[1] + " is not a hopper minecart");
                    Item item = item(a[2]);
                    if (!call(new InventoryPickupItemEvent(hopper.getInventory(), item))) {
                        hopper.getInventory().addItem(item.getItemStack());
                        item.remove();
                    }
                }
                case "merge" -> {
                    Item from = item(a[1]);
                    Item into = item(a[2]);
                    if (!from.getItemStack().isSimilar(into.getItemStack())) throw new IllegalArgumentException("only like items merge");
                    if (!call(new ItemMergeEvent(from, into))) {
                        ItemStack stack = into.getItemStack();
                        stack.setAmount(stack.getAmount() + from.getItemStack().getAmount());
                        into.setItemStack(stack);
                        from.remove();
                    }
                }
                case "screen" -> screen(player(a[1]));
                case "sleep" -> Thread.sleep((long) (num(a[1]) * 1000));
                default -> Bukkit.print("Unknown command: " + a[0]);
            }
        } catch (ArrayIndexOutOfBoundsException ex) {
            Bukkit.print("Missing argument for " + a[0]);
        } catch (IllegalArgumentException ex) {
            Bukkit.print("Bad argument: " + ex.getMessage());
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
        Bukkit.getScheduler().tick();
        return true;
    }

    /** Disables the plug-in (its final save) and stops the server's timers. */
    public void stop() {
        if (plugin != null) plugin.onDisable();
        plugin = null;
        Bukkit.getScheduler().shutdown();
    }

    /** The enabled plug-in, or null once stopped or when enabling failed. */
    public JavaPlugin getPlugin() {
        return plugin;
    }

    private void join(String[] a) {
        boolean op = a.length > 2 && a[2].equals("op");
        var granted = new HashSet<>(Arrays.asList(a).subList(Math.min(a.length, op ? 3 : 2), a.length));
        players.put(a[1], new Player(a[1], new Location(Bukkit.getWorld("world"), 0, 64, 0), op, granted));
        Bukkit.print(a[1] + " joined" + (op ? " (op)" : ""));
    }

    private void command(boolean tab, String senderName, String commandLine) {
        CommandSender sender = senderName.equals("console") ? Bukkit.getConsoleSender() : player(senderName);
        String[] words = commandLine.split(" ", -1);
        PluginCommand command = plugin == null ? null : plugin.getCommand(words[0]);
        if (command == null) {
            Bukkit.print("Unknown command: " + words[0]);
            return;
        }
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        if (tab) {
            List<String> options = command.tabComplete(sender, words[0], args);
            Bukkit.print(options == null || options.isEmpty() ? "(no completions)" : String.join(" ", options));
        } else {
            command.execute(sender, words[0], args);
        }
    }

    private void place(String[] a) {
        Player p = a[1].equals("-") ? null : player(a[1]);
        Material m = material(a[2]);
        World world = p == null ? Bukkit.getWorld("world") : p.getWorld();
        int x = Integer.parseInt(a[3]), y = Integer.parseInt(a[4]), z = Integer.parseInt(a[5]);
        // On water (a trailing "water") the click reaches no block, as a boat placed on water does.
        boolean water = a.length > 6 && a[6].equals("water");
        // Unlike a real server, where a cancelled interaction places no boat or minecart, the
        // vehicle below is created even when this event is cancelled.
        if (p != null) call(new PlayerInteractEvent(p, new ItemStack(m), water ? null : world.getBlockAt(x, y, z)));
        String label = "v" + (vehicles + 1);
        Location at = new Location(world, x + 0.5, y + 1, z + 0.5);
        Vehicle v;
        if (m.name().endsWith("_CHEST_BOAT")) v = new ChestBoat(label, at);
        else if (m == Material.CHEST_MINECART) v = new StorageMinecart(label, at);
        else if (m == Material.HOPPER_MINECART) v = new HopperMinecart(label, at);
        else throw new IllegalArgumentException(m + " places no storage vehicle");
        vehicles++;
        labelled.put(label, v);
        call(new VehicleCreateEvent(v));
        Bukkit.print(label);
    }

    /** A click on a raw slot of what the player has open; unless cancelled, a change sets the slot to put. */
    private void click(Player p, int rawSlot, boolean shift, boolean right, boolean change, ItemStack put) {
        InventoryView view = p.getOpenInventory();
        if (view == null) throw new IllegalArgumentException(p.getName() + " has nothing open");
        InventoryClickEvent event = new InventoryClickEvent(view, rawSlot, shift, right);
        // Only put and take change a slot, and they set it directly. A plain or shift click
        // changes nothing here, whereas a real server applies the click's own effect, moving
        // stacks and the cursor.
        if (!call(event) && change) event.getClickedInventory().setItem(event.getSlot(), put);
    }

    private void hopper(Vehicle v, ItemStack stack) {
        Inventory hopper = Bukkit.createInventory(null, 5, "Hopper");
        hopper.setItem(0, stack);
        // The whole stack moves in one event here, whereas a real hopper moves one item per
        // transfer and fires this event for each one.
        if (!call(new InventoryMoveItemEvent(hopper, stack, v.getInventory()))) {
            hopper.setItem(0, null);
            v.getInventory().addItem(stack);
        }
    }

    private void breakVehicle(Vehicle v, Player attacker) {
        if (call(new VehicleDestroyEvent(v, attacker))) return;
        Location at = v.getLocation();
        ItemStack[] contents = v.getInventory().getContents();
        v.getInventory().clear();
        v.remove();
        for (ItemStack stack : contents) {
            if (stack == null) continue;
            Item item = spawnItem(at, stack);
            if (call(new ItemSpawnEvent(item))) item.remove();
            else Bukkit.print(item.getName() + " " + stack);
        }
    }

    private Item spawnItem(Location at, ItemStack stack) {
        String label = "i" + (++items);
        Item item = new Item(label, at, stack);
        labelled.put(label, item);
        return item;
    }

    private void screen(Player p) {
        InventoryView view = p.getOpenInventory();
        if (view == null) {
            Bukkit.print(p.getName() + " has nothing open");
            return;
        }
        Bukkit.print("== " + view.getTitle());
        Inventory top = view.getTopInventory();
        for (int slot = 0; slot < top.getSize(); slot++) {
            ItemStack stack = top.getItem(slot);
            if (stack == null) continue;
            ItemMeta meta = stack.getItemMeta();
            StringBuilder line = new StringBuilder(slot + " " + stack);
            if (meta != null && meta.hasDisplayName()) line.append(" ").append(meta.getDisplayName());
            if (meta != null && meta.hasLore()) meta.getLore().forEach(l -> line.append(" | ").append(l));
            Bukkit.print(line.toString());
        }
    }

    /** Fires the event; true when a listener cancelled it. */
    private boolean call(Event event) {
        Bukkit.getPluginManager().callEvent(event);
        return event instanceof Cancellable c && c.isCancelled();
    }

    public Player player(String name) {
        Player p = players.get(name);
        if (p == null) throw new IllegalArgumentException("no player " + name);
        return p;
    }

    private Vehicle vehicle(String label) {
        if (labelled.get(label) instanceof Vehicle v && v.isValid()) return v;
        throw new IllegalArgumentException("no vehicle " + label);
    }

    private Item item(String label) {
        if (labelled.get(label) instanceof Item i && i.isValid()) return i;
        throw new IllegalArgumentException("no item " + label);
    }

    private static Material material(String name) {
        Material m = Material.matchMaterial(name);
        if (m == null) throw new IllegalArgumentException("unknown material " + name);
        return m;
    }

    private static double num(String value) {
        return Double.parseDouble(value);
    }
}
