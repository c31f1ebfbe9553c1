/*
 * Stand-in for the Bukkit server API, which no registry here serves: only the members that
 * DatabaseAPI calls. It is compiled with the build and left out of the plug-in jar.
 */
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

/**
 * A task that the server's scheduler runs
 */
public abstract class BukkitRunnable implements Runnable {

    /**
     * Runs this task on another thread and returns at once
     *
     * @param plugin that owns the task
     */
    public void runTaskAsynchronously(Plugin plugin) {
        new Thread(this, plugin.getName() + " async task").start();
    }
}
