package org.dalvenor.antiboats.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Messages from lang/<code>.yml in the data folder, with the bundled English file as defaults for
 * missing keys. The code comes from the config key "lang".
 */
public final class Lang {
    private static final List<String> BUNDLED = List.of("en", "ru");
    private static final Pattern PLACEHOLDER = Pattern.compile("\\{([A-Za-z0-9_-]+)}");

    private final JavaPlugin plugin;
    private volatile YamlConfiguration messages = new YamlConfiguration();
    private volatile String code = "en";

    public Lang(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    public void reload() {
        String wanted = plugin.getConfig().getString("lang", "en").trim();
        String text = readLang(wanted);
        if (text == null) {
            plugin.getLogger().warning("Unknown language '" + wanted + "', falling back to en.");
            wanted = "en";
            text = readLang("en");
        }

        YamlConfiguration yml = parse(text, "lang/" + wanted + ".yml");
        yml.setDefaults(parse(readResource("lang/en.yml"), "bundled lang/en.yml"));
        messages = yml;
        code = wanted;
    }

    /**
     * The message text, or the key itself when neither the language file nor the English defaults
     * have it.
     */
    public String raw(String key) {
        String value = messages.getString(key);
        return value == null ? key : value;
    }

    /**
     * Fills {name} placeholders in one pass, so values are never scanned again; unknown
     * placeholders stay as they are.
     */
    public String tr(String key, Map<String, String> vars) {
        String text = raw(key);
        if (vars == null || vars.isEmpty()) return text;
        Matcher m = PLACEHOLDER.matcher(text);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            String name = m.group(1);
            String value = vars.containsKey(name) ? vars.get(name) : m.group();
            if (value == null) value = "";
            m.appendReplacement(sb, Matcher.quoteReplacement(value));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    public String tr(String key, String name, String value) {
        return tr(key, Map.of(name, value == null ? "" : value));
    }

    /**
     * The code actually loaded, "en" after a fallback.
     */
    public String currentCode() {
        return code;
    }

    /**
     * Bundled codes plus every lang/*.yml in the data folder, sorted and without duplicates.
     */
    public List<String> availableCodes() {
        TreeSet<String> codes = new TreeSet<>(BUNDLED);
        File[] files = new File(plugin.getDataFolder(), "lang").listFiles();
        if (files != null) {
            for (File f : files) {
                String name = f.getName();
                if (!f.isFile() || !name.endsWith(".yml")) continue;
                codes.add(name.substring(0, name.length() - 4));
            }
        }
        return new ArrayList<>(codes);
    }

    /**
     * Copies the bundled file out when the data folder lacks it, then reads the data folder copy;
     * the bundled text is used when that copy cannot be read. Null when neither exists.
     */
    private String readLang(String langCode) {
        String path = "lang/" + langCode + ".yml";
        File file = new File(plugin.getDataFolder(), path);
        String bundled = readResource(path);
        if (!file.exists() && bundled != null) {
            try {
                plugin.saveResource(path, false);
            } catch (RuntimeException ex) {
                plugin.getLogger().warning("Could not save " + path + ": " + ex.getMessage());
            }
        }
        if (file.isFile()) {
            try {
                return Files.readString(file.toPath(), StandardCharsets.UTF_8);
            } catch (IOException ex) {
                plugin.getLogger().warning("Could not read " + file + ": " + ex.getMessage());
            }
        }
        return bundled;
    }

    private String readResource(String path) {
        try (InputStream in = plugin.getResource(path)) {
            return in == null ? null : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException ex) {
            plugin.getLogger().warning("Could not read bundled " + path + ": " + ex.getMessage());
            return null;
        }
    }

    private YamlConfiguration parse(String text, String what) {
        YamlConfiguration yml = new YamlConfiguration();
        if (text == null) return yml;
        try {
            yml.loadFromString(text);
        } catch (InvalidConfigurationException ex) {
            plugin.getLogger().warning("Invalid " + what + ": " + ex.getMessage());
        }
        return yml;
    }
}
