/*
 * Marks a wipe of all ticket data; it carries no player and no ticket, so getPlayer and getTicket
 * give null, and cancelling it stops the wipe.
 */
package org.dradatra.ShadowReports.API.Events;

import org.bukkit.event.HandlerList;

/**
 * Fired before every ticket is deleted from storage.
 */
public class TicketClearDataEvent extends TicketEvent {

    private static final HandlerList handlers = new HandlerList();

    public TicketClearDataEvent() {
        super(null, null);
    }

    @Override
    public HandlerList getHandlers() {
        return handlers;
    }

    public static HandlerList getHandlerList() {
        return handlers;
    }
}
