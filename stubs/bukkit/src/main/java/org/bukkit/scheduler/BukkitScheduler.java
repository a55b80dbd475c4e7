// Stand-in for the Bukkit API: only the members ShadowReports and bStats call.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public interface BukkitScheduler {
    /** Runs on the main thread at the next tick. */
    BukkitTask runTask(Plugin plugin, Runnable task);

    /** Runs on a thread of the scheduler's pool. */
    BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task);

    /** Runs on the main thread after delay ticks, then every period ticks until cancelled. */
    BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period);

    /** Runs on the main thread after delay ticks; returns the task id. */
    int scheduleSyncDelayedTask(Plugin plugin, Runnable task, long delay);
}
