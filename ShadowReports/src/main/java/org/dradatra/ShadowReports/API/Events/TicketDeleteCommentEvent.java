/*
 * Lets listeners see and veto the marking of one comment as deleted: getComment gives that
 * comment, beside the acting player and ticket held by the base.
 */
package org.dradatra.ShadowReports.API.Events;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.dradatra.ShadowReports.Objects.Comment;
import org.dradatra.ShadowReports.Objects.Ticket;

/**
 * Fired before a comment of a ticket is marked deleted.
 */
public class TicketDeleteCommentEvent extends TicketEvent {

    private static final HandlerList handlers = new HandlerList();
    /**
     * Set once in the constructor; the event only passes the comment along and never changes it.
     */
    private final Comment comment;

    public TicketDeleteCommentEvent(Player player, Ticket ticket, Comment comment) {
        super(player, ticket);
        this.comment = comment;
    }

    public Comment getComment() {
        return comment;
    }

    @Override
    public HandlerList getHandlers() {
        return handlers;
    }

    public static HandlerList getHandlerList() {
        return handlers;
    }
}
