/*
 * Stand-in for the Bukkit server API, which no registry here serves: only the members that
 * DatabaseAPI calls. It is compiled with the build and left out of the plug-in jar.
 */
package org.bukkit.plugin;

/**
 * A plug-in loaded by the server
 */
public interface Plugin {

    /**
     * Returns the name of the plug-in
     *
     * @return the name
     */
    String getName();
}
