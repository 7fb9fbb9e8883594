package org.dalvenor.antiboats.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import org.bukkit.Material;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Inventory snapshots as plain maps (keys slot, material, amount, and name and lore when the item
 * has them), so they round-trip through YAML; plus the hashes, deltas and summaries built on them.
 * Only material, amount, display name and lore are kept.
 */
public final class ItemCodec {
    private ItemCodec() {
    }

    public static List<Map<String, Object>> encodeInventory(Inventory inv) {
        List<Map<String, Object>> out = new ArrayList<>();
        if (inv == null) return out;
        for (int slot = 0; slot < inv.getSize(); slot++) {
            ItemStack item = inv.getItem(slot);
            if (isEmpty(item)) continue;
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("slot", slot);
            entry.put("material", item.getType().name());
            entry.put("amount", item.getAmount());
            ItemMeta meta = item.hasItemMeta() ? item.getItemMeta() : null;
            if (meta != null && meta.hasDisplayName()) entry.put("name", meta.getDisplayName());
            if (meta != null && meta.hasLore() && meta.getLore() != null) entry.put("lore", new ArrayList<>(meta.getLore()));
            out.add(entry);
        }
        return out;
    }

    /**
     * Null when the entry has no known material. Numbers may be Integer or Long; a missing or
     * non-positive amount gives 1.
     */
    public static ItemStack decodeEntryItem(Map<String, Object> entry) {
        if (entry == null || entry.get("material") == null) return null;
        Material material = Material.matchMaterial(entry.get("material").toString());
        if (material == null || material == Material.AIR) return null;
        ItemStack item = new ItemStack(material, Math.max(1, intOf(entry.get("amount"), 1)));

        Object name = entry.get("name");
        Object lore = entry.get("lore");
        if (name != null || lore instanceof List) {
            ItemMeta meta = item.getItemMeta();
            if (meta != null) {
                if (name != null) meta.setDisplayName(name.toString());
                if (lore instanceof List<?> lines) {
                    List<String> copy = new ArrayList<>();
                    for (Object line : lines) copy.add(String.valueOf(line));
                    meta.setLore(copy);
                }
                item.setItemMeta(meta);
            }
        }
        return item;
    }

    /**
     * SHA-1 hex of slot|material|amount|name|lore per entry, in list order. Numbers are written as
     * plain ints and strings with their length, so Integer vs Long makes no difference and a '|'
     * inside a name cannot collide.
     */
    public static String hashEntries(List<Map<String, Object>> entries) {
        StringBuilder sb = new StringBuilder();
        if (entries != null) {
            for (Map<String, Object> e : entries) {
                if (e == null) continue;
                sb.append(intOf(e.get("slot"), -1)).append('|');
                field(sb, e.get("material"));
                sb.append(intOf(e.get("amount"), 0)).append('|');
                field(sb, e.get("name"));
                if (e.get("lore") instanceof List<?> lore) {
                    sb.append(lore.size()).append('[');
                    for (Object line : lore) field(sb, line);
                }
                sb.append('\n');
            }
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(sb.toString().getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(digest);
        } catch (NoSuchAlgorithmException ex) {
            throw new IllegalStateException("SHA-1 is not available", ex);
        }
    }

    public static Map<Integer, ItemStack> itemsBySlotFromEntries(List<Map<String, Object>> entries) {
        Map<Integer, ItemStack> out = new TreeMap<>();
        if (entries == null) return out;
        for (Map<String, Object> e : entries) {
            if (e == null || !(e.get("slot") instanceof Number slot)) continue;
            ItemStack item = decodeEntryItem(e);
            if (item != null) out.put(slot.intValue(), item);
        }
        return out;
    }

    public static Map<Integer, ItemStack> itemsBySlotFromInventory(Inventory inv) {
        Map<Integer, ItemStack> out = new TreeMap<>();
        if (inv == null) return out;
        for (int slot = 0; slot < inv.getSize(); slot++) {
            ItemStack item = inv.getItem(slot);
            if (!isEmpty(item)) out.put(slot, item.clone());
        }
        return out;
    }

    /**
     * Audit change lines in slot order, at most max, each exactly "+MATERIAL xN @slot" or
     * "-MATERIAL xN @slot". The same item (see itemKey) in a slot gives the difference in amount;
     * a different item gives a minus line for the old stack, then a plus line for the new one.
     */
    public static List<String> humanSlotDeltaLines(Map<Integer, ItemStack> before, Map<Integer, ItemStack> after, int max) {
        List<String> out = new ArrayList<>();
        TreeSet<Integer> slots = new TreeSet<>();
        if (before != null) slots.addAll(before.keySet());
        if (after != null) slots.addAll(after.keySet());
        for (int slot : slots) {
            ItemStack b = before == null ? null : before.get(slot);
            ItemStack a = after == null ? null : after.get(slot);
            if (isEmpty(b)) b = null;
            if (isEmpty(a)) a = null;
            if (b != null && a != null && itemKey(b).equals(itemKey(a))) {
                int diff = a.getAmount() - b.getAmount();
                if (diff > 0) out.add(line('+', a.getType(), diff, slot));
                if (diff < 0) out.add(line('-', a.getType(), -diff, slot));
            } else {
                if (b != null) out.add(line('-', b.getType(), b.getAmount(), slot));
                if (a != null) out.add(line('+', a.getType(), a.getAmount(), slot));
            }
        }
        return out.size() > Math.max(0, max) ? new ArrayList<>(out.subList(0, Math.max(0, max))) : out;
    }

    /**
     * One line per entry, at most max, e.g. {@code DIAMOND x5 (slot 3) "Loot"}; names pass
     * through Text.safe.
     */
    public static List<String> makeHumanSummary(List<Map<String, Object>> entries, int max) {
        List<String> out = new ArrayList<>();
        if (entries == null) return out;
        for (Map<String, Object> e : entries) {
            if (out.size() >= max) break;
            if (e == null) continue;
            String line = e.get("material") + " x" + intOf(e.get("amount"), 1) + " (slot " + intOf(e.get("slot"), -1) + ")";
            if (e.get("name") != null) line += " \"" + Text.safe(e.get("name").toString()) + "\"";
            out.add(line);
        }
        return out;
    }

    /**
     * Material name, plus "|" and the display name when the item has one. Null or air gives "".
     */
    public static String itemKey(ItemStack item) {
        if (isEmpty(item)) return "";
        ItemMeta meta = item.hasItemMeta() ? item.getItemMeta() : null;
        if (meta != null && meta.hasDisplayName()) return item.getType().name() + "|" + meta.getDisplayName();
        return item.getType().name();
    }

    /**
     * Total amount per itemKey over the entries; entries that do not decode are skipped.
     */
    public static Map<String, Integer> aggregateFromEntries(List<Map<String, Object>> entries) {
        Map<String, Integer> out = new LinkedHashMap<>();
        if (entries == null) return out;
        for (Map<String, Object> e : entries) {
            ItemStack item = decodeEntryItem(e);
            if (item != null) out.merge(itemKey(item), item.getAmount(), Integer::sum);
        }
        return out;
    }

    private static boolean isEmpty(ItemStack item) {
        return item == null || item.getType() == Material.AIR || item.getAmount() <= 0;
    }

    private static String line(char sign, Material material, int amount, int slot) {
        return sign + material.name() + " x" + amount + " @" + slot;
    }

    private static int intOf(Object value, int def) {
        return value instanceof Number n ? n.intValue() : def;
    }

    private static void field(StringBuilder sb, Object value) {
        if (value == null) {
            sb.append("-|");
            return;
        }
        String s = value.toString();
        sb.append(s.length()).append(':').append(s).append('|');
    }
}
