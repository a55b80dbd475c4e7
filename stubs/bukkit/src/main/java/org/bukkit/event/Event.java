// Stand-in for the Bukkit API: only the members ShadowReports and bStats call.
package org.bukkit.event;

public abstract class Event {
    public String getEventName() {
        return getClass().getSimpleName();
    }

    public abstract HandlerList getHandlers();
}
