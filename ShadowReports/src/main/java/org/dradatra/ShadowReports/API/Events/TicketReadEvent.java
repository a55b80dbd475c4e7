package org.dradatra.ShadowReports.API.Events;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.dradatra.ShadowReports.Objects.Ticket;

/**
 * Fired when a reporter reads his ticket in the REPORT state, before it is closed for good.
 */
public class TicketReadEvent extends TicketEvent {

    private static final HandlerList handlers = new HandlerList();

    public TicketReadEvent(Player player, Ticket ticket) {
        super(player, ticket);
    }

    @Override
    public HandlerList getHandlers() {
        return handlers;
    }

    public static HandlerList getHandlerList() {
        return handlers;
    }
}
