/*
 * Stand-in for the Bukkit server API, which no registry here serves: only the members that
 * DatabaseAPI calls. It is compiled with the build and left out of the plug-in jar.
 */
package org.bukkit.configuration;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * A section of a configuration file: its keys map to values or to nested sections
 */
public class ConfigurationSection {
    private final String name;
    /**
     * The parsed YAML mapping; nested sections share their part of it, so changes reach the file.
     */
    protected final Map<String, Object> values;

    public ConfigurationSection(String name, Map<String, Object> values) {
        this.name = name;
        this.values = values;
    }

    /**
     * Returns the key of this section
     *
     * @return the key, or "" for the whole file
     */
    public String getName() {
        return name;
    }

    /**
     * Returns the keys of this section in file order
     *
     * @param deep is not supported; only the direct keys are returned
     * @return the keys
     */
    public Set<String> getKeys(boolean deep) {
        return new LinkedHashSet<>(values.keySet());
    }

    /**
     * Returns true if the key holds a nested section
     *
     * @param path is the key
     * @return true for a nested section
     */
    public boolean isConfigurationSection(String path) {
        return values.get(path) instanceof Map;
    }

    /**
     * Returns the nested section under the key
     *
     * @param path is the key
     * @return the section, or null if the key holds none
     */
    @SuppressWarnings("unchecked")
    public ConfigurationSection getConfigurationSection(String path) {
        return isConfigurationSection(path) ? new ConfigurationSection(path, (Map<String, Object>) values.get(path)) : null;
    }

    /**
     * Returns true if the key holds a value; an empty string counts as one
     *
     * @param path is the key
     * @return true if a value is stored
     */
    public boolean isSet(String path) {
        return values.get(path) != null;
    }

    /**
     * Stores the value under the key
     *
     * @param path is the key
     * @param value is the value, or null to remove the key
     */
    public void set(String path, Object value) {
        if (value == null) {
            values.remove(path);
        } else {
            values.put(path, value);
        }
    }

    /**
     * Returns the value under the key as a String
     *
     * @param path is the key
     * @return the value, or null if none is stored
     */
    public String getString(String path) {
        Object value = values.get(path);
        return value == null ? null : value.toString();
    }

    /**
     * Returns the value under the key as an int
     *
     * @param path is the key
     * @return the value, or 0 if it is not a number
     */
    public int getInt(String path) {
        Object value = values.get(path);
        return value instanceof Number ? ((Number) value).intValue() : 0;
    }

    /**
     * Returns the value under the key as a boolean
     *
     * @param path is the key
     * @return the value, or false if it is not a boolean
     */
    public boolean getBoolean(String path) {
        return Boolean.TRUE.equals(values.get(path));
    }
}
