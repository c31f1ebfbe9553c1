/*
 * Stand-in for the Bukkit server API, which no registry here serves: only the members that
 * DatabaseAPI calls, with the YAML reading and writing that JavaPlugin needs. It is compiled with
 * the build and left out of the plug-in jar.
 */
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/**
 * A configuration file read by SnakeYAML
 */
public class FileConfiguration extends ConfigurationSection {

    private FileConfiguration(Map<String, Object> values) {
        super("", values);
    }

    /**
     * Reads a YAML file
     *
     * @param file is the file to read
     * @return the configuration it holds
     * @throws IOException
     */
    public static FileConfiguration load(File file) throws IOException {
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            Map<String, Object> values = new Yaml().load(reader);
            return new FileConfiguration(values == null ? new LinkedHashMap<>() : values);
        }
    }

    /**
     * Writes this configuration to a YAML file
     *
     * @param file is the file to write
     * @throws IOException
     */
    public void save(File file) throws IOException {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        try (Writer writer = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
            new Yaml(options).dump(values, writer);
        }
    }
}
