package org.dradatra.ShadowReports.API.Events;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.dradatra.ShadowReports.Objects.Ticket;

/**
 * Fired after the new ticket is built and before it is stored.
 */
public class TicketOpenEvent extends TicketMessageEvent {

    private static final HandlerList handlers = new HandlerList();

    public TicketOpenEvent(Player player, Ticket ticket, String message) {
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
