/*
 * Gives listeners the player, the ticket and the note text before the note is stored; a cancelled
 * event leaves the ticket without the note.
 */
package org.dradatra.ShadowReports.API.Events;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.dradatra.ShadowReports.Objects.Ticket;

/**
 * Fired before a staff note is added to a ticket.
 */
public class TicketAddNoteEvent extends TicketMessageEvent {

    /**
     * getHandlers and the static getHandlerList return this same list, as Bukkit's event
     * registration requires.
     */
    private static final HandlerList handlers = new HandlerList();

    public TicketAddNoteEvent(Player player, Ticket ticket, String message) {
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
