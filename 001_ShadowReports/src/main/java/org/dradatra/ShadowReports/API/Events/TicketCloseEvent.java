package org.dradatra.ShadowReports.API.Events;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.dradatra.ShadowReports.Objects.Ticket;

/**
 * Fired before a ticket is closed; the message is the closing reason, "" or null when none is given.
 */
public class TicketCloseEvent extends TicketEvent {

    private static final HandlerList handlers = new HandlerList();
    private final String message;

    public TicketCloseEvent(Player player, Ticket ticket, String message) {
        super(player, ticket);
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public HandlerList getHandlers() {
        return handlers;
    }

    public static HandlerList getHandlerList() {
        return handlers;
    }
}
