/*
 * Stores tickets, their comments and notes, reporters and servers in five MySQL tables reached
 * through the MySQL wrapper's connection, and rebuilds Ticket objects from them. Inserts usually
 * check for an existing row with a SELECT first and then use INSERT IGNORE, while updates write
 * only the one changeable column. Every SQLException is printed and swallowed, so callers get
 * null, false, an empty list or no change instead of an exception. isOutdatedDataStructure must be
 * asked before createTable runs, because createTable adds the reporters table and the absence of
 * that table is what marks the older layout that the last group of methods reads and drops.
 */
package org.dradatra.ShadowReports.SQL;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.dradatra.ShadowReports.Enums.TicketState;
import org.dradatra.ShadowReports.Managers.PluginManager;
import org.dradatra.ShadowReports.Objects.Comment;
import org.dradatra.ShadowReports.Objects.Note;
import org.dradatra.ShadowReports.Objects.Reporter;
import org.dradatra.ShadowReports.Objects.Server;
import org.dradatra.ShadowReports.Objects.Ticket;

public class SQLManager {
	
	private final MySQL SQL;
	/**
	 * Supplies date conversion through messageManager and the in-memory reporter and server maps
	 * that getTicket uses.
	 */
	private final PluginManager pluginManager;
	
	public SQLManager(MySQL SQL, PluginManager pluginManager) {
		this.SQL = SQL;
		this.pluginManager = pluginManager;
	}
	
	/**
	 * IF NOT EXISTS leaves an existing table untouched, even one with a different layout. Tickets
	 * use the caller's ID as the key, while comments and notes have their own auto ID and link to
	 * a ticket by TicketID plus the per-ticket CommentID or NoteID.
	 */
	public void createTable() {
		try {
			PreparedStatement ps = SQL.getConnection().prepareStatement("CREATE TABLE IF NOT EXISTS tickets "
					+ "(ID INT,Uuid VARCHAR(36),Bungee VARCHAR(100),Time VARCHAR(19),"
					+ "World VARCHAR(100),X INT,Y INT,Z INT, Yaw INT, Pitch INT,"
					+ "State VARCHAR(10),Message VARCHAR(255),PRIMARY KEY (ID))");
            ps.executeUpdate();
            ps = SQL.getConnection().prepareStatement("CREATE TABLE IF NOT EXISTS comments "
            		+ "(ID INT NOT NULL AUTO_INCREMENT,TicketID INT,CommentID INT,Name VARCHAR(100),Deleted BOOLEAN,Message VARCHAR(255),PRIMARY KEY (ID))");
            ps.executeUpdate();
            ps = SQL.getConnection().prepareStatement("CREATE TABLE IF NOT EXISTS notes "
            		+ "(ID INT NOT NULL AUTO_INCREMENT,TicketID INT,NoteID INT,Name VARCHAR(100),Deleted BOOLEAN,Message VARCHAR(255),PRIMARY KEY (ID))");
            ps.executeUpdate();
            ps = SQL.getConnection().prepareStatement("CREATE TABLE IF NOT EXISTS reporters "
            		+ "(ID INT NOT NULL AUTO_INCREMENT,Uuid VARCHAR(36),Name VARCHAR(100),PRIMARY KEY (ID))");
            ps.executeUpdate();
            ps = SQL.getConnection().prepareStatement("CREATE TABLE IF NOT EXISTS servers "
            		+ "(ID INT NOT NULL AUTO_INCREMENT,Bungee VARCHAR(100),Server VARCHAR(100),PRIMARY KEY (ID))");
            ps.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	public void createTicket(Ticket ticket) {
		try {
			// Checking first means an existing ID is kept as it is rather than overwritten.
			if (!existsTicket(ticket.getID())) {
				PreparedStatement ps = SQL.getConnection().prepareStatement("INSERT IGNORE INTO tickets "
						+ "(ID,Uuid,Bungee,Time,World,X,Y,Z,Yaw,Pitch,State,Message)" + 
						" VALUES (?,?,?,?,?,?,?,?,?,?,?,?)");
				ps.setInt(1, ticket.getID());
				// A ticket without a reporter is stored with the marker "Console", which getTicket
				// turns back into a null reporter.
				ps.setString(2, ticket.getReporter()==null?"Console":ticket.getReporter().getUUID().toString());
				ps.setString(3, ticket.getServer().getBungeeName());
				// Time is stored as text built by messageManager and parsed back with its
				// getStringDate in getTicket.
				ps.setString(4, pluginManager.messageManager.getDateString(ticket.getTime()));
				ps.setString(5, ticket.getWorldName());
				// Only block coordinates are kept, so an x of 10.7 is stored as 10 and comes back
				// as 10.0.
				ps.setInt(6, ticket.getLocation().getBlockX());
				ps.setInt(7, ticket.getLocation().getBlockY());
				ps.setInt(8, ticket.getLocation().getBlockZ());
				// Yaw and pitch are rounded to whole degrees; for example, 89.6 becomes 90.
				ps.setInt(9, Math.round(ticket.getLocation().getYaw()));
				ps.setInt(10, Math.round(ticket.getLocation().getPitch()));
				ps.setString(11, ticket.getState().name());
				ps.setString(12, ticket.getMessage());
				ps.executeUpdate();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * A SQL error is printed and returned as false, the same result as a missing row.
	 */
	public boolean existsTicket(Integer id) {
		try (PreparedStatement ps = SQL.getConnection().prepareStatement("SELECT * FROM tickets WHERE ID=?")) {
			ps.setInt(1, id);
			ResultSet results = ps.executeQuery();
			if (!results.next()) {
				return false;
			} else {
				return true;
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return false;
	}
		
	/**
	 * Matches on the UUID's text form; errors also give false.
	 */
	public boolean existsReporter(UUID uuid) {
		try {
			PreparedStatement ps = SQL.getConnection().prepareStatement("SELECT * FROM reporters WHERE Uuid=?");
			ps.setString(1, uuid.toString());
			ResultSet results = ps.executeQuery();
			if (!results.next()) {
				return false;
			} else {
				return true;
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	public boolean existsServer(String bungee) {
		try {
			PreparedStatement ps = SQL.getConnection().prepareStatement("SELECT * FROM servers WHERE Bungee=?");
			ps.setString(1, bungee);
			ResultSet results = ps.executeQuery();
			if (!results.next()) {
				return false;
			} else {
				return true;
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Clears tickets, comments and notes but keeps reporters and servers.
	 */
	public void emptyTable() {
		try {
			PreparedStatement ps = SQL.getConnection().prepareStatement("TRUNCATE tickets");
            ps.executeUpdate();
			ps = SQL.getConnection().prepareStatement("TRUNCATE comments");
            ps.executeUpdate();
            ps = SQL.getConnection().prepareStatement("TRUNCATE notes");
            ps.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	public void addComment(Integer ticketID, Comment comment) {
		try {
			// If the ticket row is missing, the comment is dropped without notice, so the ticket
			// must first be saved with createTicket.
			if (existsTicket(ticketID)) {
				PreparedStatement ps = SQL.getConnection().prepareStatement("INSERT IGNORE INTO comments "
						+ "(TicketID,CommentID,Name,Deleted,Message) VALUES (?,?,?,?,?)");
				ps.setInt(1, ticketID);
				ps.setInt(2, comment.getID());
				ps.setString(3, comment.getCommenter());
				ps.setBoolean(4, comment.isDeleted());
				ps.setString(5, comment.getMessage());
				ps.executeUpdate();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	public void addNote(Integer ticketID, Note note) {
		try {
			// As with comments, a note for a ticket that is not stored is silently skipped.
			if (existsTicket(ticketID)) {
				PreparedStatement ps = SQL.getConnection().prepareStatement("INSERT IGNORE INTO notes "
						+ "(TicketID,NoteID,Name,Deleted,Message) VALUES (?,?,?,?,?)");
				ps.setInt(1, ticketID);
				ps.setInt(2, note.getID());
				ps.setString(3, note.getNoter());
				ps.setBoolean(4, note.isDeleted());
				ps.setString(5, note.getMessage());
				ps.executeUpdate();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	public void addReporter(Reporter reporter) {
		try {
			// Skips the insert when the UUID is already stored; name changes go through
			// updateReporter instead.
			if (!existsReporter(reporter.getUUID())) {
				PreparedStatement ps = SQL.getConnection().prepareStatement("INSERT IGNORE INTO reporters (Uuid,Name)" + 
						" VALUES (?,?)");
				ps.setString(1, reporter.getUUID().toString());
				ps.setString(2, reporter.getName());
				ps.executeUpdate();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	public void addServer(Server server) {
		try {
			// Unlike addReporter, this does not call existsServer before inserting.
			PreparedStatement ps = SQL.getConnection().prepareStatement("INSERT IGNORE INTO servers (Bungee,Server)" + 
					" VALUES (?,?)");
			ps.setString(1, server.getBungeeName());
			ps.setString(2, server.getServerName());
			ps.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	public void updateTicket(Ticket ticket) {
		try {
			// Only the state is written; every other column keeps what createTicket stored.
			PreparedStatement ps = SQL.getConnection().prepareStatement("UPDATE tickets"
					+ " SET State=? WHERE ID=?");
			ps.setString(1, ticket.getState().name());
			ps.setInt(2, ticket.getID());
			ps.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	public void updateComment(Integer ticketID, Comment comment) {
		try {
			// Only the Deleted flag changes, and the row is found by ticket ID plus its per-ticket
			// number.
			PreparedStatement ps = SQL.getConnection().prepareStatement("UPDATE comments"
					+ " SET Deleted=? WHERE TicketID=? AND CommentID=?");
			ps.setBoolean(1, comment.isDeleted());
			ps.setInt(2, ticketID);
			ps.setInt(3, comment.getID());
			ps.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	public void updateNote(Integer ticketID, Note note) {
		try {
			PreparedStatement ps = SQL.getConnection().prepareStatement("UPDATE notes"
					+ " SET Deleted=? WHERE TicketID=? AND NoteID=?");
			ps.setBoolean(1, note.isDeleted());
			ps.setInt(2, ticketID);
			ps.setInt(3, note.getID());
			ps.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	public void updateReporter(Reporter reporter) {
		try {
			PreparedStatement ps = SQL.getConnection().prepareStatement("UPDATE reporters"
					+ " SET Name=? WHERE Uuid=?");
			ps.setString(1, reporter.getName());
			ps.setString(2, reporter.getUUID().toString());
			ps.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	public void updateServer(Server server) {
		try {
			PreparedStatement ps = SQL.getConnection().prepareStatement("UPDATE servers"
					+ " SET Server=? WHERE Bungee=?");
			ps.setString(1, server.getServerName());
			ps.setString(2, server.getBungeeName());
			ps.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns null when the ticket is missing or the main query fails.
	 */
	public Ticket getTicket(Integer id) {
		Ticket ticket = null;
		try {
			if (existsTicket(id)) {
				PreparedStatement ps = SQL.getConnection().prepareStatement("SELECT * FROM tickets WHERE ID=?");
				ps.setInt(1, id);
				ResultSet rs = ps.executeQuery();
				if (rs.next()) {
					Map<Integer, Comment> comments = new HashMap<Integer, Comment>();
					// Comments and notes load in their own try blocks, so a failure there leaves
					// an empty map and the ticket is still built.
					try {
						PreparedStatement statement_comments = SQL.getConnection().prepareStatement("SELECT * FROM comments WHERE TicketID=?");
						statement_comments.setInt(1, id);
						ResultSet rs_comments = statement_comments.executeQuery();
						while (rs_comments.next()) {
							Integer comment_id = rs_comments.getInt("CommentID");
							Comment comment = new Comment(comment_id, rs_comments.getString("Name"), rs_comments.getString("Message"), rs_comments.getBoolean("Deleted"));
							// Rows are keyed by CommentID, matching the numbering that
							// Ticket.addComment hands out.
							comments.put(comment_id, comment);
						}
						statement_comments.close();
					} catch (SQLException e) {
						e.printStackTrace();
					}
					
					Map<Integer, Note> notes = new HashMap<Integer, Note>();
					try {
						PreparedStatement statement_notes = SQL.getConnection().prepareStatement("SELECT * FROM notes WHERE TicketID=?");
						statement_notes.setInt(1, id);
						ResultSet rs_notes = statement_notes.executeQuery();
						while (rs_notes.next()) {
							Integer note_id = rs_notes.getInt("NoteID");
							Note note = new Note(note_id, rs_notes.getString("Name"), rs_notes.getString("Message"), rs_notes.getBoolean("Deleted"));
							notes.put(note_id, note);
						}
						statement_notes.close();
					} catch (SQLException e) {
						e.printStackTrace();
					}
					
					Reporter reporter = null;
					// The "Console" marker written by createTicket means the ticket has no
					// reporter.
					if (!rs.getString("UUID").equals("Console")) {
						// The in-memory reporters map is checked first. An unknown UUID gets a
						// placeholder named "unknown", registered through newReporter so that
						// later lookups find it.
						reporter = pluginManager.reporters.get(UUID.fromString(rs.getString("UUID")));
						if (reporter == null) {
							reporter = new Reporter(UUID.fromString(rs.getString("Uuid")), "unknown");
							pluginManager.newReporter(reporter);
						}
					}
					
					// An unknown Bungee name gets a placeholder server named "unknown", which,
					// unlike the reporter placeholder, is not registered.
					Server server = pluginManager.servers.get(rs.getString("Bungee"));
					if (server == null) {
						server = new Server(rs.getString("Bungee"), "unknown");
					}

					// Bukkit.getWorld returns null for a world that is not loaded, so the world
					// name is passed separately as well. The stored state is upper-cased before
					// valueOf, so "open" maps to OPEN.
					ticket = new Ticket(id, reporter, server, pluginManager.messageManager.getStringDate(rs.getString("Time")), 
							new Location(Bukkit.getWorld(rs.getString("World")), rs.getInt("X"), rs.getInt("Y"), rs.getInt("Z"), rs.getInt("Yaw"), rs.getInt("Pitch")), 
							rs.getString("World"), TicketState.valueOf(rs.getString("State").toUpperCase()), rs.getString("Message"), comments, notes);
				}
				ps.close();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return ticket;
	}
	
	/**
	 * Returns null if no reporter row has this UUID.
	 */
	public Reporter getReporter(UUID uuid) {
		Reporter reporter = null;
		try {
			if (existsReporter(uuid)) {
				PreparedStatement ps = SQL.getConnection().prepareStatement("SELECT * FROM reporters WHERE Uuid=?");
				ps.setString(1, uuid.toString());
				ResultSet rs = ps.executeQuery();
				if (rs.next()) {
					reporter = new Reporter(uuid, rs.getString("Name"));
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return reporter;
	}
	
	/**
	 * Returns null if no server row has this Bungee name.
	 */
	public Server getServer(String bungee) {
		Server server = null;
		try {
			if (existsServer(bungee)) {
				PreparedStatement ps = SQL.getConnection().prepareStatement("SELECT * FROM servers WHERE Bungee=?");
				ps.setString(1, bungee);
				ResultSet rs = ps.executeQuery();
				if (rs.next()) {
					server = new Server(bungee, rs.getString("Server"));
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return server;
	}
	
	public List<Integer> getTicketIDs() {
		List<Integer> ticketIDs = new ArrayList<Integer>();
		try {
			// The ascending order matters, because getavailableID takes the last element as the
			// highest ID.
			PreparedStatement ps = SQL.getConnection().prepareStatement("SELECT * FROM tickets ORDER BY ID ASC");
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				ticketIDs.add(rs.getInt("ID"));
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return ticketIDs;
	}
	
	public List<UUID> getReporterUUIDs() {
		List<UUID> reporterUUIDs = new ArrayList<UUID>();
		try {
			PreparedStatement ps = SQL.getConnection().prepareStatement("SELECT * FROM reporters");
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				reporterUUIDs.add(UUID.fromString(rs.getString("Uuid")));
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return reporterUUIDs;
	}
	
	/**
	 * Returns Bungee names, the same keys that getTicket uses for pluginManager.servers.
	 */
	public List<String> getServerIDs() {
		List<String> serverIDs = new ArrayList<String>();
		try {
			PreparedStatement ps = SQL.getConnection().prepareStatement("SELECT * FROM servers");
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				serverIDs.add(rs.getString("Bungee"));
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return serverIDs;
	}
	
	/**
	 * The new ID is one past the highest stored ID: with IDs 1, 2 and 5 it returns 6, and with no
	 * tickets it returns 1.
	 */
	public Integer getavailableID() {
		List<Integer> ids = getTicketIDs();
		Integer id = 1;
		if (ids.size() > 0) {
			id = ids.get(ids.size()-1)+1;
		}
		return id;
	}
	
	


	/*

		This is from the old data structure.

	*/
	
	public Boolean isOutdatedDataStructure() {
		// Without a connection, the answer is true.
		if (!SQL.isConnected()) { return true; }
		try {
			// The old layout is a tickets table with no reporters table. No tickets table at all
			// means a fresh database, which gives false.
			ResultSet rs = SQL.getConnection().getMetaData().getTables(null, null, "tickets", null);
			if (rs.next()) {
				rs = SQL.getConnection().getMetaData().getTables(null, null, "reporters", null);
				if (rs.next()) {
					return false;
				} else {
					return true;
				}
			} else {
				return false;
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return true;
	}
	
	/**
	 * Runs the same query as getTicketIDs, for listing tickets in the old layout.
	 */
	public List<Integer> getTicketIDsFromOldSystem() {
		List<Integer> ticketIDs = new ArrayList<Integer>();
		try {
			PreparedStatement ps = SQL.getConnection().prepareStatement("SELECT * FROM tickets ORDER BY ID ASC");
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				ticketIDs.add(rs.getInt("ID"));
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return ticketIDs;
	}
	
	/**
	 * Returns eleven strings in a fixed order (ID, UUID, Name, Bungee, Server, Time, Location,
	 * State, Message, Comments, Notes), and callers read them by position. An unknown ID gives an
	 * empty list.
	 */
	public List<String> getTicketFromOldSystem(Integer id) {
		List<String> ticketinfo = new ArrayList<String>();
		try {
			PreparedStatement ps = SQL.getConnection().prepareStatement("SELECT * FROM tickets WHERE ID=?");
			ps.setInt(1, id);
			ResultSet rs = ps.executeQuery();
			if (rs.next()) {
				ticketinfo.add(id.toString());
				ticketinfo.add(rs.getString("UUID"));
				ticketinfo.add(rs.getString("Name"));
				ticketinfo.add(rs.getString("Bungee"));
				ticketinfo.add(rs.getString("Server"));
				ticketinfo.add(rs.getString("Time"));
				ticketinfo.add(rs.getString("Location"));
				ticketinfo.add(rs.getString("State"));
				ticketinfo.add(rs.getString("Message"));
				ticketinfo.add(rs.getString("Comments"));
				ticketinfo.add(rs.getString("Notes"));
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return ticketinfo;
	}
	
	/**
	 * Everything needed from the old table must be read before this runs, and createTable must run
	 * after it, since IF NOT EXISTS would otherwise keep the old-format tickets table.
	 */
	public void deleteOldData() {
		try {
			PreparedStatement ps = SQL.getConnection().prepareStatement("DROP TABLE tickets");
            ps.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	public void closeConnection() {
		try {
			SQL.getConnection().close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

}
