package org.dalvenor.antiboats;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import host.Console;
import org.bukkit.configuration.file.YamlConfiguration;

/** Runs the plug-in in the host console over a server folder and collects what it prints. */
public final class ServerHarness {
    public final File folder;
    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    public Console console;

    public ServerHarness(File folder) {
        this.folder = folder;
    }

    public File dataFolder() {
        return new File(folder, "plugins/AntiBoats");
    }

    /** Sets a key of config.yml (the bundled one at first) before the server starts. */
    public ServerHarness config(String path, Object value) throws IOException {
        File file = new File(dataFolder(), "config.yml");
        YamlConfiguration yml = file.exists() ? YamlConfiguration.loadConfiguration(file)
                : YamlConfiguration.loadConfiguration(new InputStreamReader(
                        getClass().getClassLoader().getResourceAsStream("config.yml"), StandardCharsets.UTF_8));
        yml.set(path, value);
        yml.save(file);
        return this;
    }

    public ServerHarness start() throws Exception {
        console = new Console(folder, new PrintStream(buffer, true, StandardCharsets.UTF_8));
        return this;
    }

    /** Runs the console lines and gives what they printed. */
    public String run(String... lines) {
        int from = printed().length();
        for (String line : lines) console.exec(line);
        return printed().substring(from);
    }

    /** Everything printed since the start. */
    public String printed() {
        return buffer.toString(StandardCharsets.UTF_8);
    }

    public void stop() {
        if (console != null) console.stop();
        console = null;
    }
}
