package org.dradatra.ShadowReports.API.Events;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.dradatra.ShadowReports.Objects.Ticket;

/**
 * Fired before a comment is added to a ticket.
 */
public class TicketAddCommentEvent extends TicketEvent {

    private static final HandlerList handlers = new HandlerList();
    private final String message;

    public TicketAddCommentEvent(Player player, Ticket ticket, String message) {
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
