/*
 * Hands listeners the acting player, the ticket and the comment text; cancelling it keeps the
 * comment off the ticket.
 */
package org.dradatra.ShadowReports.API.Events;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.dradatra.ShadowReports.Objects.Ticket;

/**
 * Fired before a comment is added to a ticket.
 */
public class TicketAddCommentEvent extends TicketMessageEvent {

    /**
     * One static list for all instances, since Bukkit registers listeners through the static
     * getHandlerList.
     */
    private static final HandlerList handlers = new HandlerList();

    public TicketAddCommentEvent(Player player, Ticket ticket, String message) {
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
