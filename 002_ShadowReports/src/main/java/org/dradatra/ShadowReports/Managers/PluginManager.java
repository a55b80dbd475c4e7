/*
 * Holds the plugin's shared state and connects its helper managers and repeating tasks. The
 * constructor gives every helper a back-reference to this object, opens the data connection, then
 * loads the teleport and reminder helpers and starts their timers. Tickets are cached in a map
 * keyed by id, with separate id lists for all tickets, open tickets and report-state tickets. The
 * state-change methods keep those lists in step with each ticket's state and write each change
 * through the data manager. loadData rebuilds every cache asynchronously, and isPluginReady is
 * true only after a load has finished while the connection is up.
 */
package org.dradatra.ShadowReports.Managers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.dradatra.ShadowReports.API.TicketAPI;
import org.dradatra.ShadowReports.Enums.TicketState;
import org.dradatra.ShadowReports.Listeners.IncomingPluginMessages;
import org.dradatra.ShadowReports.Main;
import org.dradatra.ShadowReports.Objects.Comment;
import org.dradatra.ShadowReports.Objects.Note;
import org.dradatra.ShadowReports.Objects.Reporter;
import org.dradatra.ShadowReports.Objects.Server;
import org.dradatra.ShadowReports.Objects.Ticket;
import org.dradatra.ShadowReports.Tasks.ReminderTask;
import org.dradatra.ShadowReports.Tasks.SafeTeleportTask;

public class PluginManager {

    public final Main plugin;
    public final DataManager dataManager;
    public final MessageManager messageManager;
    public final TeleportManager teleportManager;
    public final SafeTeleportTask safeTeleportTask;
    public final ReminderTask reminderTask;
    public final IncomingPluginMessages incomingPluginMessages;
    public final CommandExecuteManager commandExecuteManager;
    public static final TicketAPI ticketAPI = TicketAPI.getInstance();

    /**
     * Ticket cache keyed by id; the three lists below hold ids only, and the state methods keep an
     * id in openTickets or reportTickets only while the ticket's state is OPEN or REPORT
     * respectively.
     */
    public Map<Integer, Ticket> tickets = new ConcurrentHashMap<>();
    public List<Integer> ticketIDs = new ArrayList<>();
    public List<Integer> openTickets = new ArrayList<>();
    public List<Integer> reportTickets = new ArrayList<>();
    public Map<UUID, Reporter> reporters = new ConcurrentHashMap<>();
    public Map<String, Server> servers = new ConcurrentHashMap<>();
    public Server server;

    /**
     * Third dot-separated segment of the server implementation's package name, e.g.
     * org.bukkit.craftbukkit.v1_16_R3 gives v1_16_R3.
     */
    private final String version = Bukkit.getServer().getClass().getPackage().getName().split("\\.")[3];
    // Major and minor numbers of the server package version, e.g. v1_16_R3 -> 116, v1_8_R3 -> 18
    public final int versionNumber = Integer.parseInt(version.substring(1, version.lastIndexOf('_')).replace("_", ""));
    public String lang;
    public Boolean loaded = false;
    public Boolean dataOutdated;

    public PluginManager(Main instance) {
        plugin = instance;
        dataManager = new DataManager(this);
        messageManager = new MessageManager(this);
        teleportManager = new TeleportManager(this);
        safeTeleportTask = new SafeTeleportTask(this);
        reminderTask = new ReminderTask(this);
        incomingPluginMessages = new IncomingPluginMessages(this);
        commandExecuteManager = new CommandExecuteManager(this);
        dataManager.connect(null);
        setup();
    }

    private void setup() {
        teleportManager.load();
        reminderTask.load();
        // The safe-teleport task runs every tick and the reminder task every 20 ticks, both
        // starting at once.
        safeTeleportTask.runTaskTimer(plugin, 0, 1);
        reminderTask.runTaskTimer(plugin, 0, 20);
        // Registers this manager with the static TicketAPI singleton so API calls work on these
        // same caches.
        ticketAPI.setPluginManager(this);

    }

    public void cleanup() {
        dataManager.disconnect();
    }

    /**
     * Runs off the main thread, and loaded stays false until the end, so isPluginReady reports
     * false meanwhile. The new collections are built in temporaries and swapped in together near
     * the end. A null player means only the console is told about progress.
     */
    public void loadData(Player player) {
        Bukkit.getScheduler().runTaskAsynchronously(plugin, new Runnable() {
            public void run() {
                loaded = false;
                Bukkit.getConsoleSender().sendMessage(messageManager.colorFormat(messageManager.placeHolders(null, null, dataManager.getMessages().getString("tickets_loading"))));
                if (player != null)
                    messageManager.messageFromFile(player, player, null, "tickets_loading");
                // Each update call receives the current cache, and its result is copied into a
                // fresh concurrent map.
                reporters = new ConcurrentHashMap<>(dataManager.updateReporters(reporters));
                servers = new ConcurrentHashMap<>(dataManager.updateServers(servers));

                List<Integer> ticketIDs_temp = new ArrayList<>();
                List<Integer> openTickets_temp = new ArrayList<>();
                List<Integer> reportTickets_temp = new ArrayList<>();

                Map<Integer, Ticket> tickets_temp = dataManager.updateTickets(tickets);
                // Tickets in any state other than OPEN or REPORT are recorded only in ticketIDs.
                for (Ticket ticket : tickets_temp.values()) {
                    ticketIDs_temp.add(ticket.getID());
                    if (ticket.getState().equals(TicketState.OPEN)) {
                        openTickets_temp.add(ticket.getID());
                    } else if (ticket.getState().equals(TicketState.REPORT)) {
                        reportTickets_temp.add(ticket.getID());
                    }
                }

                tickets = new ConcurrentHashMap<>(tickets_temp);
                ticketIDs = new ArrayList<>(ticketIDs_temp);
                openTickets = new ArrayList<>(openTickets_temp);
                reportTickets = new ArrayList<>(reportTickets_temp);

                reminderTask.synch = 0;
                loaded = true;
                Bukkit.getConsoleSender().sendMessage(messageManager.colorFormat(messageManager.placeHolders(null, null, dataManager.getMessages().getString("tickets_loaded"))));
                if (player != null)
                    messageManager.messageFromFile(player, player, null, "tickets_loaded");
            }
        });
    }

    public Boolean existsTicket(Integer id) {
        return tickets.containsKey(id);
    }

    public Boolean existsReporter(UUID uuid) {
        return reporters.containsKey(uuid);
    }

    public Boolean existsServer(String bungee) {
        return servers.containsKey(bungee);
    }

    /**
     * A ticket with a reporter is moved to REPORT instead of CLOSED, so it waits in reportTickets
     * until readTicket closes it. A ticket without a reporter is closed at once.
     */
    public void closeTicket(Ticket ticket) {
        if (ticket.getReporter() != null) {
            ticket.setState(TicketState.REPORT);
            reportTickets.add(ticket.getID());
        } else {
            ticket.setState(TicketState.CLOSED);
        }
        openTickets.remove(ticket.getID());
        dataManager.updateTicket(ticket);
    }

    /**
     * Moves a report-state ticket to CLOSED once it has been read, dropping it from reportTickets.
     */
    public void readTicket(Ticket ticket) {
        ticket.setState(TicketState.CLOSED);
        reportTickets.remove(ticket.getID());
        dataManager.updateTicket(ticket);
    }

    public void reopenTicket(Ticket ticket) {
        // Returning early for a ticket that is already open keeps its id from being added to
        // openTickets twice.
        if (ticket.getState().equals(TicketState.OPEN))
            return;
        ticket.setState(TicketState.OPEN);
        if (reportTickets.contains(ticket.getID()))
            reportTickets.remove(ticket.getID());
        openTickets.add(ticket.getID());
        dataManager.updateTicket(ticket);
    }

    /**
     * Storage is written first and the caches afterwards. The id goes into openTickets without
     * checking the ticket's state, so callers pass a ticket that is meant to be open.
     */
    public void openTicket(Ticket ticket) {
        dataManager.createTicket(ticket);
        tickets.put(ticket.getID(), ticket);
        ticketIDs.add(ticket.getID());
        openTickets.add(ticket.getID());
    }

    public void newReporter(Reporter reporter) {
        reporters.put(reporter.getUUID(), reporter);
        dataManager.addReporter(reporter);
    }

    public Ticket getTicket(Integer id) {
        return tickets.get(id);
    }

    /**
     * Refreshes one ticket from storage into the caches. Its id is added to the list for its state
     * and removed from the other list, and the contains checks keep duplicates out. A state other
     * than OPEN or REPORT leaves the id in neither list.
     */
    public void loadTicket(Integer id) {
        Ticket ticket = dataManager.getTicket(id);
        tickets.put(id, ticket);
        if (!ticketIDs.contains(id))
            ticketIDs.add(id);
        switch (ticket.getState().name()) {
            case "OPEN":
                if (!openTickets.contains(id))
                    openTickets.add(id);
                if (reportTickets.contains(id))
                    reportTickets.remove(id);
                break;
            case "REPORT":
                if (!reportTickets.contains(id))
                    reportTickets.add(id);
                if (openTickets.contains(id))
                    openTickets.remove(id);
                break;
            default:
                if (openTickets.contains(id))
                    openTickets.remove(id);
                if (reportTickets.contains(id))
                    reportTickets.remove(id);
                break;

        }
        Reporter reporter = ticket.getReporter();
        // containsValue compares by equals across every cached reporter, so this check is a linear
        // scan.
        if (reporter != null && !reporters.containsValue(reporter))
            reporters.put(reporter.getUUID(), reporter);
        Server ticketServer = ticket.getServer();
        // Unlike the reporter, the server is not null-checked, and ConcurrentHashMap.containsValue
        // rejects null, so every loaded ticket needs a server.
        if (!servers.containsValue(ticketServer))
            servers.put(ticketServer.getBungeeName(), ticketServer);
    }

    public Boolean isPluginReady() {
        if (loaded && dataManager.isConnected())
            return true;
        return false;
    }

    /**
     * Does nothing unless dataOutdated is true, and it must be set beforehand because it is
     * unboxed here. Otherwise it clears all caches, reads every ticket from the old layout,
     * recreates the table, then writes servers, reporters, and tickets with their comments and
     * notes, skipping anything that already exists.
     */
    public void upgradeOutdatedData() {
        if (!dataOutdated)
            return;
        Bukkit.getScheduler().runTaskAsynchronously(plugin, new Runnable() {
            public void run() {
                Bukkit.getConsoleSender().sendMessage(messageManager.colorFormat(messageManager.placeHolders(null, null, dataManager.getMessages().getString("data_upgrade_start"))));

                tickets.clear();
                ticketIDs.clear();
                openTickets.clear();
                reportTickets.clear();
                reporters.clear();
                servers.clear();
                server = null;

                //Create Tickets
                ticketIDs = dataManager.getTicketIDsFromOldSystem();
                for (Integer id : ticketIDs) {
                    Ticket ticket = dataManager.getTicketFromOldSystem(id);
                    tickets.put(id, ticket);
                }

                //Delete old data and create new table structure
                dataManager.deleteOldData();
                dataManager.createTable();

                //Add Servers
                for (Server server : servers.values()) {
                    if (!dataManager.existsServer(server.getBungeeName())) {
                        dataManager.addServer(server);
                    }
                }

                // Add Reporters
                for (Reporter reporter : reporters.values()) {
                    if (!dataManager.existsReporter(reporter.getUUID())) {
                        dataManager.addReporter(reporter);
                    }
                }

                // Add Tickets
                for (Ticket ticket : tickets.values()) {
                    if (!dataManager.existsTicket(ticket.getID())) {
                        dataManager.createTicket(ticket);
                        for (Comment comment : ticket.getComments().values()) {
                            dataManager.addComment(ticket.getID(), comment);
                        }
                        for (Note note : ticket.getNotes().values()) {
                            dataManager.addNote(ticket.getID(), note);
                        }
                    }
                }
                // Storage is checked again, and the caches are reloaded only if the new structure
                // is now in place.
                dataOutdated = dataManager.isOutdatedDataStructure();
                if (!dataOutdated) {
                    loadData(null);
                }
                Bukkit.getConsoleSender().sendMessage(messageManager.colorFormat(messageManager.placeHolders(null, null, dataManager.getMessages().getString("data_upgrade_complete"))));
            }
        });
    }

}
