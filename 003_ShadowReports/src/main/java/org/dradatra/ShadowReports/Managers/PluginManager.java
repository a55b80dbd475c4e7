package org.dradatra.ShadowReports.Managers;

import java.util.ArrayList;
import java.util.HashMap;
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

/**
 * Central hub of the plugin: builds every manager and task with a back reference to itself, and
 * keeps the in-memory caches of tickets, reporters and servers that those objects read and update.
 */
public class PluginManager {

	public final Main plugin;
	/**
	 * Fetched once when the class loads; setup hands this manager to it, so the API has no manager
	 * until a PluginManager has been constructed.
	 */
	public static final TicketAPI ticketAPI = TicketAPI.getInstance();

	/**
	 * The CraftBukkit server class lives in a package such as "org.bukkit.craftbukkit.v1_12_R1",
	 * so splitting on dots and taking index 3 yields "v1_12_R1".
	 */
	private final String version = Bukkit.getServer().getClass().getPackage().getName().split("\\.")[3];
	/**
	 * Joins the major and minor numbers of the version string, so "v1_12_R1" gives the number 112
	 * and "v1_8_R3" gives 18.
	 */
	public final int versionNumber = Integer.parseInt(version.substring(1, version.lastIndexOf('_')).replace("_", ""));

	public String lang;

	/**
	 * Stays false while loadData is rebuilding the caches, and isPluginReady reports false during
	 * that time.
	 */
	public Boolean loaded = false;

	public final DataManager dataManager;
	public final MessageManager messageManager;
	public final TeleportManager teleportManager;
	public final SafeTeleportTask safeTeleportTask;
	public final ReminderTask reminderTask;
	public final IncomingPluginMessages incomingPluginMessages;
	public final CommandExecuteManager commandExecuteManager;

	/**
	 * Every known ticket keyed by its ID; openTickets and reportTickets hold only the IDs whose
	 * state is OPEN or REPORT, so a CLOSED ticket appears here and in ticketIDs but in neither
	 * list.
	 */
	public Map<Integer, Ticket> tickets = new ConcurrentHashMap<>();
	public List<Integer> ticketIDs = new ArrayList<>();
	public List<Integer> openTickets = new ArrayList<>();
	public List<Integer> reportTickets = new ArrayList<>();

	public Map<UUID, Reporter> reporters = new ConcurrentHashMap<>();
	public Map<String, Server> servers = new ConcurrentHashMap<>();

	/**
	 * Entry for the server this plugin runs on, matched by the configured bungeecord.servername;
	 * it is null until loadData finishes or after upgradeOutdatedData clears it.
	 */
	public Server server;

	/**
	 * Read by upgradeOutdatedData to decide whether to run, and refreshed from
	 * isOutdatedDataStructure once an upgrade pass ends.
	 */
	public Boolean dataOutdated;

	/**
	 * Every helper is created before the connection opens and before any timers start; tickets are
	 * not loaded here, only by loadData.
	 */
	public PluginManager(Main plugin) {
		this.plugin = plugin;

		this.dataManager = new DataManager(this);
		this.messageManager = new MessageManager(this);
		this.teleportManager = new TeleportManager(this);
		this.safeTeleportTask = new SafeTeleportTask(this);
		this.reminderTask = new ReminderTask(this);
		this.incomingPluginMessages = new IncomingPluginMessages(this);
		this.commandExecuteManager = new CommandExecuteManager(this);

		dataManager.connect(null);

		setup();
	}

	private void setup() {
		teleportManager.load();
		reminderTask.load();
		// The period is in server ticks, so the teleport task runs every tick and the reminder
		// task every 20 ticks, about once a second.
		safeTeleportTask.runTaskTimer(plugin, 0, 1);
		reminderTask.runTaskTimer(plugin, 0, 20);
		ticketAPI.setPluginManager(this);
	}

	public void cleanup() {
		dataManager.disconnect();
	}

	/**
	 * Rebuilds all caches from storage on an async thread, filling local maps first and assigning
	 * them in one step, so readers see either the previous set or the complete new one. A non-null
	 * player also gets the loading and loaded messages.
	 */
	public void loadData(Player player) {
		Bukkit.getScheduler().runTaskAsynchronously(plugin, new Runnable() {
			@Override
			public void run() {
				loaded = false;
				Bukkit.getConsoleSender().sendMessage(messageManager.colorFormat(messageManager.placeHolders(null, null, dataManager.getMessages().getString("tickets_loading"))));
				if(player != null) {
					messageManager.messageFromFile(player, player, null, "tickets_loading");
				}

				Map<Integer, Ticket> tickets_temp = new HashMap<>();
				List<Integer> openTickets_temp = new ArrayList<>();
				List<Integer> reportTickets_temp = new ArrayList<>();

				Map<UUID, Reporter> reporters_temp = new HashMap<>();
				Map<String, Server> servers_temp = new HashMap<>();
				Server server_temp = null;

				List<UUID> reporterUUIDs = dataManager.getReporterUUIDs();
				for(UUID uuid : reporterUUIDs) {
					Reporter reporter = dataManager.getReporter(uuid);
					reporters_temp.put(uuid, reporter);
				}

				List<String> serverIDs = dataManager.getServerIDs();
				for(String id : serverIDs) {
					Server s = dataManager.getServer(id);
					servers_temp.put(id, s);
					// The stored entry whose bungee name matches the config is this server; if its
					// unique name changed in the config, the new name is written back before it is
					// used.
					if(s.getBungeeName().equals(dataManager.getConfig().getString("bungeecord.servername"))) {
						if(!s.getServerName().equals(dataManager.getConfig().getString("bungeecord.uniquename"))) {
							s.setServerName(dataManager.getConfig().getString("bungeecord.uniquename"));
							dataManager.updateServer(s);
						}
						server_temp = s;
					}
				}

				// No stored entry matched, so this server is registered in the cache and in
				// storage on first load.
				if(server_temp == null) {
					server_temp = new Server(dataManager.getConfig().getString("bungeecord.servername"), dataManager.getConfig().getString("bungeecord.uniquename"));
					servers_temp.put(server_temp.getBungeeName(), server_temp);
					dataManager.addServer(server_temp);
				}

				reporters = new ConcurrentHashMap<>(reporters_temp);
				servers = new ConcurrentHashMap<>(servers_temp);
				server = server_temp;

				List<Integer> ticketIDs_temp = dataManager.getTicketIDs();
				for(Integer id : ticketIDs_temp) {
					Ticket ticket = dataManager.getTicket(id);
					tickets_temp.put(id, ticket);
					// Sorts each ticket by state: OPEN goes to the open list, REPORT to the report
					// list, and any other state is kept only in the full map.
					if(ticket.getState().equals(TicketState.OPEN)) {
						openTickets_temp.add(id);
					} else if(ticket.getState().equals(TicketState.REPORT)) {
						reportTickets_temp.add(id);
					}
				}

				tickets = new ConcurrentHashMap<>(tickets_temp);
				ticketIDs = new ArrayList<>(ticketIDs_temp);
				openTickets = new ArrayList<>(openTickets_temp);
				reportTickets = new ArrayList<>(reportTickets_temp);

				reminderTask.synch = 0;
				loaded = true;
				Bukkit.getConsoleSender().sendMessage(messageManager.colorFormat(messageManager.placeHolders(null, null, dataManager.getMessages().getString("tickets_loaded"))));
				if(player != null) {
					messageManager.messageFromFile(player, player, null, "tickets_loaded");
				}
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
	 * A ticket with a reporter moves to REPORT and joins reportTickets; one without a reporter
	 * goes straight to CLOSED. The state change is then persisted.
	 */
	public void closeTicket(Ticket ticket) {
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
	 * Moves a ticket out of REPORT into CLOSED and saves it.
	 */
	public void readTicket(Ticket ticket) {
		ticket.setState(TicketState.CLOSED);
		reportTickets.remove(ticket.getID());
		dataManager.updateTicket(ticket);
	}

	/**
	 * The early return keeps an already open ticket from being added to openTickets a second time.
	 */
	public void reopenTicket(Ticket ticket) {
		if(ticket.getState().equals(TicketState.OPEN)) {
			return;
		}
		ticket.setState(TicketState.OPEN);
		if(reportTickets.contains(ticket.getID())) {
			reportTickets.remove(ticket.getID());
		}
		openTickets.add(ticket.getID());
		dataManager.updateTicket(ticket);
	}

	/**
	 * The ticket is written to storage first, then added to the full map and both ID lists as
	 * open.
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
	 * Refreshes one ticket from storage and reconciles the lists with contains checks, so repeated
	 * calls never duplicate an ID. For example, ticket 7 cached as open but stored as REPORT is
	 * added to reportTickets and removed from openTickets.
	 */
	public void loadTicket(Integer id) {
		Ticket ticket = dataManager.getTicket(id);
		tickets.put(id, ticket);
		if(!ticketIDs.contains(id)) {
			ticketIDs.add(id);
		}
		switch(ticket.getState().name()) {
			case "OPEN":
				if(!openTickets.contains(id)) {
					openTickets.add(id);
				}
				if(reportTickets.contains(id)) {
					reportTickets.remove(id);
				}
				break;
			case "REPORT":
				if(!reportTickets.contains(id)) {
					reportTickets.add(id);
				}
				if(openTickets.contains(id)) {
					openTickets.remove(id);
				}
				break;
			// Any state other than OPEN or REPORT removes the ID from both lists; the ticket stays
			// in the full map.
			default:
				if(openTickets.contains(id)) {
					openTickets.remove(id);
				}
				if(reportTickets.contains(id)) {
					reportTickets.remove(id);
				}
				break;
		}
		Reporter reporter = ticket.getReporter();
		// The reporter and server on the loaded ticket are cached if no equal value is present
		// yet.
		if(reporter != null && !reporters.containsValue(reporter)) {
			reporters.put(reporter.getUUID(), reporter);
		}
		Server s = ticket.getServer();
		if(!(servers.containsValue(s))) {
			servers.put(s.getBungeeName(), s);
		}
	}

	/**
	 * True only when the caches have finished loading and the storage connection is up.
	 */
	public Boolean isPluginReady() {
		if(loaded && dataManager.isConnected()) {
			return true;
		}
		return false;
	}

	/**
	 * Returns at once unless the data is flagged as outdated. Otherwise, on an async thread, it
	 * clears every cache, reads tickets from the old layout, replaces the old data with fresh
	 * tables, and writes servers, reporters and tickets back.
	 */
	public void upgradeOutdatedData() {
		if(!dataOutdated) {
			return;
		}
		Bukkit.getScheduler().runTaskAsynchronously(plugin, new Runnable() {
			@Override
			public void run() {
				Bukkit.getConsoleSender().sendMessage(messageManager.colorFormat(messageManager.placeHolders(null, null, dataManager.getMessages().getString("data_upgrade_start"))));
				tickets.clear();
				ticketIDs.clear();
				openTickets.clear();
				reportTickets.clear();
				reporters.clear();
				servers.clear();
				server = null;

				ticketIDs = dataManager.getTicketIDsFromOldSystem();
				for(Integer id : ticketIDs) {
					Ticket ticket = dataManager.getTicketFromOldSystem(id);
					tickets.put(id, ticket);
				}

				// The old data is deleted only after every ticket has been read into memory, since
				// the tickets map is then the sole copy.
				dataManager.deleteOldData();
				dataManager.createTable();

				// Servers and reporters are written before the tickets that reference them; each
				// existence check skips entries already in storage.
				for(Server server : servers.values()) {
					if(!dataManager.existsServer(server.getBungeeName())) {
						dataManager.addServer(server);
					}
				}

				for(Reporter reporter : reporters.values()) {
					if(!dataManager.existsReporter(reporter.getUUID())) {
						dataManager.addReporter(reporter);
					}
				}

				for(Ticket ticket : tickets.values()) {
					// Tickets already present in storage are skipped, so their comments and notes
					// are not inserted twice.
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

				// Caches are rebuilt only if storage now reports the current structure;
				// loadData(null) sends its messages to the console only.
				dataOutdated = dataManager.isOutdatedDataStructure();
				if(!dataOutdated) {
					loadData(null);
				}
				Bukkit.getConsoleSender().sendMessage(messageManager.colorFormat(messageManager.placeHolders(null, null, dataManager.getMessages().getString("data_upgrade_complete"))));
			}
		});
	}

}
