package org.dradatra.ShadowReports.API.Events;

import org.bukkit.entity.Player;
import org.dradatra.ShadowReports.Objects.Ticket;

/**
 * Base of the ticket events that carry a text: the new ticket's message, a comment, a note or a
 * closing reason.
 */
public abstract class TicketMessageEvent extends TicketEvent {

    private final String message;

    protected TicketMessageEvent(Player player, Ticket ticket, String message) {
        super(player, ticket);
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
