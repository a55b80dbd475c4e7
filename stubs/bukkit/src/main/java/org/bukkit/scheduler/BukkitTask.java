// Stand-in for the Bukkit API: only the members ShadowReports and bStats call.
package org.bukkit.scheduler;

public interface BukkitTask {
    int getTaskId();

    void cancel();
}
