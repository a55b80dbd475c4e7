/*
 * Offers other plugins one entry point to the ticket data and actions held by a PluginManager,
 * reached through a lazily created singleton. setPluginManager must run before any other method,
 * since every method reads through that field. The getters hand back the manager's own fields and
 * lookups. Each action method first returns silently when the plugin is not ready or its data is
 * outdated, then checks its arguments, and passes valid calls to the manager's command executor.
 * Bad arguments never reach the caller as exceptions: each is thrown and caught inside the method,
 * printed, and the call ends.
 */
package org.dradatra.ShadowReports.API;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.dradatra.ShadowReports.Managers.PluginManager;
import org.dradatra.ShadowReports.Objects.Comment;
import org.dradatra.ShadowReports.Objects.Note;
import org.dradatra.ShadowReports.Objects.Reporter;
import org.dradatra.ShadowReports.Objects.Server;
import org.dradatra.ShadowReports.Objects.Ticket;

/**
 * Final with a private constructor, so getInstance is the only way to obtain an instance.
 */
public final class TicketAPI {

    //  -------------------------------------- Class Attributes --------------------------------------
    /** The current instance of this class */
    private static TicketAPI INSTANCE;
    /** The plugin manager to get all data  */
    private PluginManager pluginManager;

    //  --------------------------------------- Class Methods ---------------------------------------
    /**
     * Constructor for the API
     */
    private TicketAPI() {
    }

    /**
     * Builds the instance on the first call and returns that same one afterwards; it starts with
     * no plugin manager set.
     */
    public static TicketAPI getInstance() {
        if (INSTANCE == null) INSTANCE = new TicketAPI();
        return INSTANCE;
    }

    /**
     * Until this runs, pluginManager is null and every other method throws a NullPointerException
     * when it reads the field.
     */
    public void setPluginManager(PluginManager pluginManager) {
        this.pluginManager = pluginManager;
    }

    /**
     * Returns the manager's field itself rather than a copy, so changes made through it change the
     * plugin's own data.
     */
    public Map<Integer, Ticket> getTickets() {
        return pluginManager.tickets;
    }

    public List<Integer> getTicketIDs() {
        return pluginManager.ticketIDs;
    }

    public List<Integer> getOpenTicketIDs() {
        return pluginManager.openTickets;
    }

    public List<Integer> getReportTicketIDs() {
        return pluginManager.reportTickets;
    }

    /**
     * Goes through the manager's getTicket method rather than reading the tickets map directly, as
     * getReporter does with reporters.
     */
    public Ticket getTicket(Integer id) {
        return pluginManager.getTicket(id);
    }

    public Map<UUID, Reporter> getReporters() {
        return pluginManager.reporters;
    }

    /**
     * Gives null when no reporter is stored under that uuid.
     */
    public Reporter getReporter(UUID uuid) {
        return pluginManager.reporters.get(uuid);
    }

    public Map<String, Server> getServers() {
        return pluginManager.servers;
    }

    /**
     * Keyed by the Bungee server name; an unknown name gives null.
     */
    public Server getServer(String bungeeName) {
        return pluginManager.servers.get(bungeeName);
    }

    public Server getCurrentServer() {
        return pluginManager.server;
    }

    public void readTicket(Ticket ticket) {
        readTicket(ticket, null);
    }

    public void readTicket(Ticket ticket, Player reader) {
        // Returns with no message when the plugin is not ready or its data is marked outdated;
        // every action method below except reloadPlugin starts with this guard.
        if (!pluginManager.isPluginReady() || pluginManager.dataOutdated) return;
        try {
            // These exceptions are thrown only to be caught just below, so a bad argument prints a
            // stack trace and ends the call instead of reaching the caller.
            if(ticket == null) throw new NullPointerException("Ticket can not be null");
            // containsValue compares the given ticket by equals against every stored ticket, so a
            // ticket equal to none of them is refused.
            if(!pluginManager.tickets.containsValue(ticket)) throw new IllegalArgumentException("Ticket not valid");
        } catch (NullPointerException | IllegalArgumentException e) {
            e.printStackTrace();
            return;
        }
        pluginManager.commandExecuteManager.readTicket(reader, ticket);
    }

    public void commentOnTicket(Ticket ticket, String comment) {
        commentOnTicket(ticket, comment, null);
    }

    public void commentOnTicket(Ticket ticket, String comment, Player commentor) {
        if (!pluginManager.isPluginReady() || pluginManager.dataOutdated) return;
        try {
            if(ticket == null) throw new NullPointerException("Ticket can not be null!");
            if(!pluginManager.tickets.containsValue(ticket)) throw new IllegalArgumentException("Ticket not valid!");
            // Only null is refused; an empty comment string passes on to the executor.
            if(comment == null) throw new NullPointerException("Comment message can not be null!");
        } catch (NullPointerException | IllegalArgumentException e) {
            e.printStackTrace();
            return;
        }
        pluginManager.commandExecuteManager.commentTicket(commentor, ticket, comment);
    }

    public void noteOnTicket(Ticket ticket, String note) {
        noteOnTicket(ticket, note, null);
    }

    public void noteOnTicket(Ticket ticket, String note, Player noter) {
        if (!pluginManager.isPluginReady() || pluginManager.dataOutdated) return;
        try {
            if (ticket == null) throw new NullPointerException("Ticket can not be null!");
            if (!pluginManager.tickets.containsValue(ticket)) throw new IllegalArgumentException("Ticket not valid!");
            // As with comments, only a null note is refused.
            if (note == null) throw new NullPointerException("Note message can not be null!");
        } catch (NullPointerException | IllegalArgumentException e) {
            e.printStackTrace();
            return;
        }
        pluginManager.commandExecuteManager.noteTicket(noter, ticket, note);
    }

    public void closeTicket(Ticket ticket) {
        closeTicket(ticket, null, null);
    }

    public void closeTicket(Ticket ticket, String comment) {
        closeTicket(ticket, comment, null);
    }

    /**
     * Only the ticket is checked; comment and closer may both be null, as the shorter overloads
     * pass them.
     */
    public void closeTicket(Ticket ticket, String comment, Player closer) {
        if (!pluginManager.isPluginReady() || pluginManager.dataOutdated) return;
        try {
            if(ticket == null) throw new NullPointerException("Ticket can not be null!");
            if(!pluginManager.tickets.containsValue(ticket)) throw new IllegalArgumentException("Ticket not valid!");
        } catch (NullPointerException | IllegalArgumentException e) {
            e.printStackTrace();
            return;
        }
        pluginManager.commandExecuteManager.closeTicket(closer, ticket, comment);
    }

    /**
     * No overload supplies defaults here, so teleporter and safetyOverride must both be given; the
     * boxed Boolean lets a null flag be caught below.
     */
    public void teleportToTicket(Ticket ticket, Player teleporter, Boolean safetyOverride) {
        if (!pluginManager.isPluginReady() || pluginManager.dataOutdated) return;
        try {
            if(ticket == null) throw new NullPointerException("Ticket can not be null!");
            if(!pluginManager.tickets.containsValue(ticket)) throw new IllegalArgumentException("Ticket not valid!");
            if(teleporter == null) throw new NullPointerException("Player can not be null!");
            // A null flag is reported as an IllegalArgumentException rather than a
            // NullPointerException, but both end the call the same way.
            if(safetyOverride == null) throw new IllegalArgumentException("Safety override enabling needs to be specified!");
        } catch (NullPointerException | IllegalArgumentException e) {
            e.printStackTrace();
            return;
        }
        pluginManager.commandExecuteManager.teleportToTicket(teleporter, ticket, safetyOverride);
    }

    public void reopenTicket(Ticket ticket) {
        reopenTicket(ticket, null);
    }

    public void reopenTicket(Ticket ticket, Player reopener) {
        if (!pluginManager.isPluginReady() || pluginManager.dataOutdated) return;
        try {
            if(ticket == null) throw new NullPointerException("Ticket can not be null!");
            if(!pluginManager.tickets.containsValue(ticket)) throw new IllegalArgumentException("Ticket not valid!");
        } catch (NullPointerException | IllegalArgumentException e) {
            e.printStackTrace();
            return;
        }
        pluginManager.commandExecuteManager.reopenTicket(reopener, ticket);
    }

    public void openNewTicket(String message) {
        openNewTicket(message, null, null);
    }

    public void openNewTicket(String message, Player reporter) {
        openNewTicket(message, reporter, null);
    }

    public void openNewTicket(String message, Location location) {
        openNewTicket(message, null, location);
    }

    /**
     * No ticket is involved, so only the message is checked; reporter and location may be null, as
     * the shorter overloads pass them.
     */
    public void openNewTicket(String message, Player reporter, Location location) {
        if (!pluginManager.isPluginReady() || pluginManager.dataOutdated) return;
        try {
            if(message == null) throw new NullPointerException("Ticket message can not be null!");
            // Only a string of length zero matches, so a message such as " " passes.
            if(message.equalsIgnoreCase("")) throw new IllegalArgumentException("Ticket message not valid!");
        } catch (NullPointerException | IllegalArgumentException e) {
            e.printStackTrace();
            return;
        }
        pluginManager.commandExecuteManager.openTicket(reporter, message, location);
    }

    public void deleteCommentOnTicket(Ticket ticket, Comment comment) {
        deleteCommentOnTicket(ticket, comment, null);
    }

    public void deleteCommentOnTicket(Ticket ticket, Comment comment, Player deleter) {
        if (!pluginManager.isPluginReady() || pluginManager.dataOutdated) return;
        try {
            if (ticket == null) throw new NullPointerException("Ticket can not be null!");
            if (!pluginManager.tickets.containsValue(ticket)) throw new IllegalArgumentException("Ticket not valid!");
            if (comment == null) throw new NullPointerException("Comment can not be null!");
            // The comment must equal one of the values in this ticket's comment map, so a comment
            // from another ticket is refused before the delete is passed on.
            if (!ticket.getComments().containsValue(comment)) throw new IllegalArgumentException("Ticket does not contain the given comment!");
        } catch (NullPointerException | IllegalArgumentException e) {
            e.printStackTrace();
            return;
        }
        pluginManager.commandExecuteManager.deleteCommentTicket(deleter, ticket, comment);
    }

    public void deleteNoteOnTicket(Ticket ticket, Note note) {
        deleteNoteOnTicket(ticket, note, null);
    }

    public void deleteNoteOnTicket(Ticket ticket, Note note, Player deleter) {
        if (!pluginManager.isPluginReady() || pluginManager.dataOutdated) return;
        try {
            if (ticket == null) throw new NullPointerException("Ticket can not be null!");
            if (!pluginManager.tickets.containsValue(ticket)) throw new IllegalArgumentException("Ticket not valid!");
            if (note == null) throw new NullPointerException("Note can not be null!");
            // The note must likewise be among the values of this ticket's own note map.
            if (!ticket.getNotes().containsValue(note)) throw new IllegalArgumentException("Ticket does not contain the given note!");
        } catch (NullPointerException | IllegalArgumentException e) {
            e.printStackTrace();
            return;
        }
        pluginManager.commandExecuteManager.deleteNoteTicket(deleter, ticket, note);
    }

    /**
     * There are no arguments to check, so only the readiness guard applies; the executor gets a
     * null player.
     */
    public void synchData() {
        if (!pluginManager.isPluginReady() || pluginManager.dataOutdated) return;
        pluginManager.commandExecuteManager.synchData(null);
    }

    /**
     * Unlike the other actions, this has no readiness or outdated-data guard, so it runs even
     * while data is marked outdated.
     */
    public void reloadPlugin() {
        pluginManager.commandExecuteManager.reloadPlugin(null);
    }
}
