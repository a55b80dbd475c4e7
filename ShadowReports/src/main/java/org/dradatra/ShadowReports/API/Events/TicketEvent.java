package org.dradatra.ShadowReports.API.Events;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.dradatra.ShadowReports.Objects.Ticket;

/**
 * Base of the cancellable ticket events. The player is null when the console or an API call
 * without a player acts; the ticket is null for events that concern no single ticket. A listener
 * that cancels the event stops the change.
 */
public abstract class TicketEvent extends Event implements Cancellable {

    private final Player player;
    private final Ticket ticket;
    private boolean cancelled = false;

    protected TicketEvent(Player player, Ticket ticket) {
        this.player = player;
        this.ticket = ticket;
    }

    public Player getPlayer() {
        return player;
    }

    public Ticket getTicket() {
        return ticket;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }
}
