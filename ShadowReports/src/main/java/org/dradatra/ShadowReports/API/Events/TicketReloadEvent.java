/*
 * Wraps a reload request in a cancellable event whose ticket is always null, so listeners can see
 * who asked and stop the reload.
 */
package org.dradatra.ShadowReports.API.Events;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

/**
 * Fired before the plug-in reloads its configuration, languages and data.
 */
public class TicketReloadEvent extends TicketEvent {

    private static final HandlerList handlers = new HandlerList();

    public TicketReloadEvent(Player player) {
        super(player, null);
    }

    @Override
    public HandlerList getHandlers() {
        return handlers;
    }

    public static HandlerList getHandlerList() {
        return handlers;
    }
}
