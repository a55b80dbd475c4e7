/*
 * Holds the plugin's managers and tasks, plus the in-memory ticket cache that other code reads.
 * The constructor builds each manager with a reference back to this object, connects storage and
 * starts the repeating tasks. loadData then fills the cache on an async task and sets loaded,
 * which isPluginReady checks together with the storage connection. openTicket, closeTicket,
 * readTicket and reopenTicket keep a ticket's state, the openTickets and reportTickets id lists,
 * and storage in step; loadTicket refreshes one ticket the same way. upgradeOutdatedData moves
 * tickets from the old storage layout into the new one and then reloads.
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
	/**
	 * Shared singleton; setup hands this manager to it so the API works on the same cache.
	 */
	public final static TicketAPI ticketAPI = TicketAPI.getInstance();
	public final SafeTeleportTask safeTeleportTask;
	public final ReminderTask reminderTask;
	public final IncomingPluginMessages incomingPluginMessages;
	public final CommandExecuteManager commandExecuteManager;
	
	/**
	 * Version as a plain number, for example 118 or 18; TeleportManager compares it with 118 to
	 * pick the world height range.
	 */
	public final int versionNumber;
	
	private final String version;

	public String lang;
	
	public Map<Integer, Ticket> tickets = new ConcurrentHashMap<Integer, Ticket>();
	/**
	 * Every cached ticket id, whatever its state.
	 */
	public List<Integer> ticketIDs = new ArrayList<Integer>();
	/**
	 * Ids of OPEN tickets only; closed tickets are found only in tickets and ticketIDs.
	 */
	public List<Integer> openTickets = new ArrayList<Integer>();
	/**
	 * Ids of REPORT tickets, which are closed tickets that still wait for readTicket.
	 */
	public List<Integer> reportTickets = new ArrayList<Integer>();
	public Map<UUID, Reporter> reporters = new ConcurrentHashMap<UUID, Reporter>();
	public Map<String, Server> servers = new ConcurrentHashMap<String, Server>();
	/**
	 * This server's own entry, matched by bungeecord.servername in loadData and kept across
	 * reloads and clearCache.
	 */
	public Server server;
	/**
	 * False while a reload runs, so isPluginReady reports not ready until the cache is rebuilt.
	 */
	public Boolean loaded = false;
	public Boolean dataOutdated;
	
	public PluginManager(Main plugin) {
		this.plugin = plugin;
		// The fourth dot-separated part of the CraftBukkit package name is the version tag, for
		// example "v1_18_R2".
		version = Bukkit.getServer().getClass().getPackage().getName().split("\\.")[3];
        // The major and minor numbers of the tag are joined, so "v1_18_R2" becomes "118" and
        // "v1_8_R3" becomes "18".
        versionNumber = Integer.parseInt(version.substring(1, version.lastIndexOf('_')).replace("_", ""));
		// Order matters: TeleportManager's constructor reads dataManager's config and
		// versionNumber, so both must be set before it is built.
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
		// Safe teleport task runs every tick, reminder task every 20 ticks, about once a second.
		safeTeleportTask.runTaskTimer(plugin, 0L, 1L);
		reminderTask.runTaskTimer(plugin, 0L, 20L);
		ticketAPI.setPluginManager(this);
	}
	public void cleanup() {
		dataManager.disconnect();
	}
	public void loadData(Player player) {
		loadData(player, null);
	}
	/** As loadData(player); after, if any, runs in the same task once the reload is done. */
	public void loadData(Player player, Runnable after) {
		// Runs off the main thread, and so do the player messages and the after callback.
		Bukkit.getScheduler().runTaskAsynchronously(plugin, new Runnable() {
			public void run() {
				loaded = false;
				Bukkit.getConsoleSender().sendMessage(messageManager.colorFormat(messageManager.placeHolders(null, null, dataManager.getMessages().getString("tickets_loading"))));
				if(player != null) messageManager.messageFromFile(player, player, null, "tickets_loading");
				// Each collection is replaced by a new instance rather than changed in place, so
				// code holding the old reference keeps a complete old copy.
				reporters = new ConcurrentHashMap<UUID, Reporter>(dataManager.updateReporters(reporters));
				servers = new ConcurrentHashMap<String, Server>(dataManager.updateServers(servers));
				// This server is resolved only once; later reloads keep the entry found here.
				if(server == null) {
					for(Server s : servers.values()) {
						if(s.getBungeeName().equals(dataManager.getConfig().getString("bungeecord.servername"))) {
							// The unique name is written back only when config changed it.
							if(!s.getServerName().equals(dataManager.getConfig().getString("bungeecord.uniquename"))) {
								s.setServerName(dataManager.getConfig().getString("bungeecord.uniquename"));
								dataManager.updateServer(s);
							}
							server = s;
							break;
						}
					}
					// No stored entry matches the BungeeCord name, so a new one is cached and
					// stored.
					if(server == null) {
						server = new Server(dataManager.getConfig().getString("bungeecord.servername"), dataManager.getConfig().getString("bungeecord.uniquename"));
						servers.put(server.getBungeeName(), server);
						dataManager.addServer(server);
					}
				}
				// Lists are built in temporaries and swapped in together at the end, so the public
				// fields never show a half-built list.
				List<Integer> ticketIDs_temp = new ArrayList<Integer>();
				List<Integer> openTickets_temp = new ArrayList<Integer>();
				List<Integer> reportTickets_temp = new ArrayList<Integer>();
				Map<Integer, Ticket> tickets_temp = dataManager.updateTickets(tickets);
				for(Ticket ticket : tickets_temp.values()) {
					ticketIDs_temp.add(ticket.getID());
					// States other than OPEN and REPORT appear only in ticketIDs.
					if(ticket.getState().equals(TicketState.OPEN)) openTickets_temp.add(ticket.getID());
					else if(ticket.getState().equals(TicketState.REPORT)) reportTickets_temp.add(ticket.getID());
				}
				tickets = new ConcurrentHashMap<Integer, Ticket>(tickets_temp);
				ticketIDs = new ArrayList<Integer>(ticketIDs_temp);
				openTickets = new ArrayList<Integer>(openTickets_temp);
				reportTickets = new ArrayList<Integer>(reportTickets_temp);
				reminderTask.synch = 0;
				loaded = true;
				Bukkit.getConsoleSender().sendMessage(messageManager.colorFormat(messageManager.placeHolders(null, null, dataManager.getMessages().getString("tickets_loaded"))));
				if(player != null) messageManager.messageFromFile(player, player, null, "tickets_loaded");
				if(after != null) after.run();
			}
		});
	}
	public Boolean existsTicket(Integer id) {return tickets.containsKey(id);}
	public Boolean existsReporter(UUID uuid) {return reporters.containsKey(uuid);}
	public Boolean existsServer(String bungee) {return servers.containsKey(bungee);}
	public void closeTicket(Ticket ticket) {
		// A ticket with a reporter waits in REPORT until readTicket closes it; one without a
		// reporter goes straight to CLOSED.
		if(ticket.getReporter() != null) {
			ticket.setState(TicketState.REPORT);
			reportTickets.add(ticket.getID());
		} else {
			ticket.setState(TicketState.CLOSED);
		}
		openTickets.remove(ticket.getID());
		dataManager.updateTicket(ticket);
	}
	/**
	 * Sets CLOSED whatever the current state; the ticket stays in tickets and ticketIDs.
	 */
	public void readTicket(Ticket ticket) {
		ticket.setState(TicketState.CLOSED);
		reportTickets.remove(ticket.getID());
		dataManager.updateTicket(ticket);
	}
	public void reopenTicket(Ticket ticket) {
		// The early return keeps a second copy of the id out of openTickets and skips a needless
		// write.
		if(ticket.getState().equals(TicketState.OPEN)) return;
		ticket.setState(TicketState.OPEN);
		if(reportTickets.contains(ticket.getID())) reportTickets.remove(ticket.getID());
		openTickets.add(ticket.getID());
		dataManager.updateTicket(ticket);
	}
	public void openTicket(Ticket ticket) {
		// Storage is written first, then the ticket is cached and listed as open.
		dataManager.createTicket(ticket);
		tickets.put(ticket.getID(), ticket);
		ticketIDs.add(ticket.getID());
		openTickets.add(ticket.getID());
	}
	public void newReporter(Reporter reporter) {
		reporters.put(reporter.getUUID(), reporter);
		dataManager.addReporter(reporter);
	}
	public Ticket getTicket(Integer id) {return tickets.get(id);}
	/**
	 * Reloads one ticket from storage and places its id in the right list; the contains checks
	 * mean calling it twice adds no duplicates.
	 */
	public void loadTicket(Integer id) {
		Ticket ticket = dataManager.getTicket(id);
		// An id that storage does not hold (another server's data.yml) is left alone.
		if(ticket == null) return;
		tickets.put(id, ticket);
		if(!ticketIDs.contains(id)) ticketIDs.add(id);
		switch(ticket.getState().name()) {
			case "OPEN":
				if(!openTickets.contains(id)) openTickets.add(id);
				if(reportTickets.contains(id)) reportTickets.remove(id);
				break;
			case "REPORT":
				if(!reportTickets.contains(id)) reportTickets.add(id);
				if(openTickets.contains(id)) openTickets.remove(id);
				break;
			default:
				if(openTickets.contains(id)) openTickets.remove(id);
				if(reportTickets.contains(id)) reportTickets.remove(id);
				break;
		}
		Reporter reporter = ticket.getReporter();
		// containsValue compares by equality, so an equal reporter already cached is left in
		// place.
		if(reporter != null && !reporters.containsValue(reporter)) reporters.put(reporter.getUUID(), reporter);
		Server s = ticket.getServer();
		// ConcurrentHashMap.containsValue rejects null, so the ticket must have a server.
		if(!servers.containsValue(s)) servers.put(s.getBungeeName(), s);
	}
	/** Lets go of the tickets and reporters held in memory, as after cleardata. */
	public void clearCache() {
		// servers and server are kept, so the next loadData does not resolve this server again.
		tickets.clear();
		ticketIDs.clear();
		openTickets.clear();
		reportTickets.clear();
		reporters.clear();
	}
	public Boolean isPluginReady() {
		if(loaded && dataManager.isConnected()) return true;
		else return false;
	}
	public void upgradeOutdatedData() {
		// Nothing to do when the data is already in the current layout.
		if(!dataOutdated) return;
		Bukkit.getScheduler().runTaskAsynchronously(plugin, new Runnable() {
			public void run() {
				Bukkit.getConsoleSender().sendMessage(messageManager.colorFormat(messageManager.placeHolders(null, null, dataManager.getMessages().getString("data_upgrade_start"))));
				// The whole cache is emptied and server reset, so the later loadData resolves this
				// server again.
				tickets.clear();
				ticketIDs.clear();
				openTickets.clear();
				reportTickets.clear();
				reporters.clear();
				servers.clear();
				server = null;
				ticketIDs = dataManager.getTicketIDsFromOldSystem();
				// Every old ticket is read into memory before the old data is deleted; until the
				// rewrite below, this copy is the only one.
				for(Integer id : ticketIDs) {
					Ticket ticket = dataManager.getTicketFromOldSystem(id);
					tickets.put(id, ticket);
				}
				//Drop Old Data
				dataManager.deleteOldData();
				// New tables are created after the old data is dropped.
				dataManager.createTable();
				// Writes whatever servers and reporters the maps hold at this point; the exists
				// checks skip entries already stored.
				for(Server server : servers.values()) {
					if(!dataManager.existsServer(server.getBungeeName())) dataManager.addServer(server);
				}
				for(Reporter reporter : reporters.values()) {
					if(!dataManager.existsReporter(reporter.getUUID())) dataManager.addReporter(reporter);
				}
				for(Ticket ticket : tickets.values()) {
					// Comments and notes are copied only with tickets that are newly created here.
					if(!dataManager.existsTicket(ticket.getID())) {
						dataManager.createTicket(ticket);
						for(Comment comment : ticket.getComments().values()) {
							dataManager.addComment(ticket.getID(), comment);
						}
						for(Note note : ticket.getNotes().values()) {
							dataManager.addNote(ticket.getID(), note);
						}
					}
				}
				// A reload runs only if the upgrade took; otherwise the cache holds only the old
				// tickets, and openTickets and reportTickets stay empty.
				dataOutdated = dataManager.isOutdatedDataStructure();
				if(!dataOutdated) loadData(null);
				Bukkit.getConsoleSender().sendMessage(messageManager.colorFormat(messageManager.placeHolders(null, null, dataManager.getMessages().getString("data_upgrade_complete"))));
			}
		});
	}
	
}
