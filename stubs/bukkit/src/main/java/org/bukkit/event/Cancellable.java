// Stand-in for the Bukkit API: only the members ShadowReports and bStats call.
package org.bukkit.event;

public interface Cancellable {
    boolean isCancelled();

    void setCancelled(boolean cancel);
}
