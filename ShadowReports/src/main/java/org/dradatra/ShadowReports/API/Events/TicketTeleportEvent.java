package org.dradatra.ShadowReports.API.Events;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.dradatra.ShadowReports.Objects.Ticket;

/**
 * Fired before a player is teleported to a ticket's location.
 */
public class TicketTeleportEvent extends TicketEvent {

    private static final HandlerList handlers = new HandlerList();
    private final boolean safeTeleport;

    public TicketTeleportEvent(Player player, Ticket ticket, boolean safeTeleport) {
        super(player, ticket);
        this.safeTeleport = safeTeleport;
    }

    /**
     * False for tpo, which skips the safe-spot search.
     */
    public boolean isSafeTeleport() {
        return safeTeleport;
    }

    @Override
    public HandlerList getHandlers() {
        return handlers;
    }

    public static HandlerList getHandlerList() {
        return handlers;
    }
}
