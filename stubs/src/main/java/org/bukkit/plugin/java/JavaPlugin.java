// Stand-in for the host's API (Bukkit): a plug-in with its data folder, config.yml, bundled resources, commands and logger.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.YamlConfiguration;

public abstract class JavaPlugin {
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private String name;
    private File dataFolder;
    private Logger logger;
    private YamlConfiguration config;

    /** Host side: called once when the server loads the plug-in from its plugin.yml. */
    public final void init(String name, File pluginsFolder, Map<String, String> commandUsages) {
        this.name = name;
        this.dataFolder = new File(pluginsFolder, name);
        commandUsages.forEach((command, usage) -> commands.put(command, new PluginCommand(command, usage)));
        logger = Logger.getLogger(name);
        logger.setUseParentHandlers(false);
        for (Handler h : logger.getHandlers()) logger.removeHandler(h);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                Bukkit.print("[" + record.getLevel() + "] [" + JavaPlugin.this.name + "] " + record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    public String getName() {
        return name;
    }

    public File getDataFolder() {
        return dataFolder;
    }

    public Logger getLogger() {
        return logger;
    }

    public PluginCommand getCommand(String command) {
        // Only the names passed to init are found here, while Bukkit also resolves aliases and the
        // plugin-prefixed form of a command.
        return commands.get(command.toLowerCase(Locale.ROOT));
    }

    public YamlConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    /** Reads config.yml from the data folder, with the bundled config.yml as its defaults. */
    public void reloadConfig() {
        config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
        InputStream bundled = getResource("config.yml");
        if (bundled != null) {
            config.setDefaults(YamlConfiguration.loadConfiguration(new InputStreamReader(bundled, StandardCharsets.UTF_8)));
        }
    }

    public void saveConfig() {
        try {
            getConfig().save(new File(dataFolder, "config.yml"));
        } catch (IOException ex) {
            logger.severe("Could not save config.yml: " + ex.getMessage());
        }
    }

    public void saveDefaultConfig() {
        if (!new File(dataFolder, "config.yml").exists()) saveResource("config.yml", false);
    }

    public InputStream getResource(String path) {
        return getClass().getClassLoader().getResourceAsStream(path.replace('\\', '/'));
    }

    /** Copies a bundled resource into the data folder, keeping an existing file unless replace is set. */
    public void saveResource(String path, boolean replace) {
        InputStream in = getResource(path);
        if (in == null) throw new IllegalArgumentException("The embedded resource '" + path + "' cannot be found");
        File out = new File(dataFolder, path);
        // An existing file is kept silently in this stub, while Bukkit also logs a warning that it
        // already exists.
        if (out.exists() && !replace) return;
        try (in) {
            out.getParentFile().mkdirs();
            Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException ex) {
            logger.severe("Could not save " + out + ": " + ex.getMessage());
        }
    }
}
