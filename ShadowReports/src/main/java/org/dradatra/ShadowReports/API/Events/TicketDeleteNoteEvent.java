/*
 * Carries the note about to be flagged deleted along with the player and the ticket, so a listener
 * can inspect it and cancel the flagging.
 */
package org.dradatra.ShadowReports.API.Events;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.dradatra.ShadowReports.Objects.Note;
import org.dradatra.ShadowReports.Objects.Ticket;

/**
 * Fired before a note of a ticket is marked deleted.
 */
public class TicketDeleteNoteEvent extends TicketEvent {

    private static final HandlerList handlers = new HandlerList();
    /**
     * Final and set only by the constructor, so every listener sees the same note.
     */
    private final Note note;

    public TicketDeleteNoteEvent(Player player, Ticket ticket, Note note) {
        super(player, ticket);
        this.note = note;
    }

    public Note getNote() {
        return note;
    }

    @Override
    public HandlerList getHandlers() {
        return handlers;
    }

    public static HandlerList getHandlerList() {
        return handlers;
    }
}
