package org.dradatra.ShadowReports.API.Events;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.dradatra.ShadowReports.Objects.Ticket;

/**
 * Fired before a ticket is closed; the message is the closing reason, "" or null when none is given.
 */
public class TicketCloseEvent extends TicketMessageEvent {

    private static final HandlerList handlers = new HandlerList();

    public TicketCloseEvent(Player player, Ticket ticket, String message) {
        super(player, ticket, message);
    }

    @Override
    public HandlerList getHandlers() {
        return handlers;
    }

    public static HandlerList getHandlerList() {
        return handlers;
    }
}
