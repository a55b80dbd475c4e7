/*
 * Gives listeners the player and the ticket being opened again; unlike the open event it carries
 * no text, and cancelling it keeps the ticket in its current state.
 */
package org.dradatra.ShadowReports.API.Events;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.dradatra.ShadowReports.Objects.Ticket;

/**
 * Fired before a ticket that is not open is opened again.
 */
public class TicketReopenEvent extends TicketEvent {

    private static final HandlerList handlers = new HandlerList();

    public TicketReopenEvent(Player player, Ticket ticket) {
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
