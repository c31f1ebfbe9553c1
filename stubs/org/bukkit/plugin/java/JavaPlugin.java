/*
 * Stand-in for the Bukkit server API, which no registry here serves: only the members that
 * DatabaseAPI calls. It is compiled with the build and left out of the plug-in jar.
 */
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;
import org.yaml.snakeyaml.Yaml;

/**
 * A plug-in whose plugin.yml and config.yml are on the class path. Its data folder is
 * plugins/&lt;name&gt;/ under the working directory.
 */
public abstract class JavaPlugin implements Plugin {
    private final String name = (String) new Yaml().<Map<String, Object>>load(resource("plugin.yml")).get("name");
    private FileConfiguration config;

    /**
     * Called by the server when the plug-in is enabled
     */
    public void onEnable() {
    }

    /**
     * Called by the server when the plug-in is disabled
     */
    public void onDisable() {
    }

    /**
     * Returns the name given in plugin.yml
     *
     * @return the name
     */
    @Override
    public String getName() {
        return name;
    }

    /**
     * Returns the logger of the plug-in
     *
     * @return the logger named after the plug-in
     */
    public Logger getLogger() {
        return Logger.getLogger(getName());
    }

    /**
     * Copies the default config.yml into the data folder if none is there yet
     */
    public void saveDefaultConfig() {
        File file = getConfigFile();
        if (file.exists()) {
            return;
        }
        file.getParentFile().mkdirs();
        try (InputStream defaults = resource("config.yml")) {
            Files.copy(defaults, file.toPath());
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    /**
     * Returns the config.yml of the data folder, read once
     *
     * @return the configuration
     */
    public FileConfiguration getConfig() {
        if (config == null) {
            try {
                config = FileConfiguration.load(getConfigFile());
            } catch (IOException ex) {
                throw new UncheckedIOException(ex);
            }
        }
        return config;
    }

    /**
     * Writes the configuration back to config.yml in the data folder
     */
    public void saveConfig() {
        try {
            getConfig().save(getConfigFile());
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    private File getConfigFile() {
        return new File(new File("plugins", getName()), "config.yml");
    }

    private InputStream resource(String name) {
        return getClass().getClassLoader().getResourceAsStream(name);
    }
}
