/*
 * Stores report tickets, their comments and notes, reporters and servers in MySQL, and rebuilds
 * them as plugin objects. Tickets keep only the reporter UUID and the Bungee name, and getTicket
 * resolves those through the caches in pluginManager. createTable must run before the other
 * queries can work; add methods insert rows, update methods change one column, and the updateX
 * methods merge the database into maps the caller passes in. The last group detects and reads an
 * older single-table layout. Every method catches SQLException, prints it, and returns a fallback:
 * null, false, an empty or partly filled collection, or true in isOutdatedDataStructure.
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
    /**
     * Supplies the JDBC connection. Each query asks it for the connection again instead of keeping
     * one here.
     */
    private final MySQL SQL;
    /**
     * Supplies date formatting through messageManager and the reporter and server caches that
     * getTicket reads and fills.
     */
    private final PluginManager pluginManager;

    public SQLManager(MySQL SQL, PluginManager pluginManager) {
        this.SQL = SQL;
        this.pluginManager = pluginManager;
    }

    /**
     * Creates the five tables only if they are missing, so calling it on every start is harmless.
     * tickets.ID is not auto-increment, so the caller picks ticket IDs, normally from
     * getavailableID. The other tables use their own auto IDs. Comments and notes keep a separate
     * per-ticket number in CommentID and NoteID. State holds an enum name, so every TicketState
     * name must fit in 10 characters. Time holds the output of getDateString in at most 19
     * characters. If one statement fails, the tables after it are not created.
     */
    public void createTable() {
        try {
            PreparedStatement ps = SQL.getConnection().prepareStatement("CREATE TABLE IF NOT EXISTS tickets (ID INT,Uuid VARCHAR(36),Bungee VARCHAR(100),Time VARCHAR(19),World VARCHAR(100),X INT,Y INT,Z INT, Yaw INT, Pitch INT,State VARCHAR(10),Message VARCHAR(255),PRIMARY KEY (ID))");
            ps.executeUpdate();
            ps = SQL.getConnection().prepareStatement("CREATE TABLE IF NOT EXISTS comments (ID INT NOT NULL AUTO_INCREMENT,TicketID INT,CommentID INT,Name VARCHAR(100),Deleted BOOLEAN,Message VARCHAR(255),PRIMARY KEY (ID))");
            ps.executeUpdate();
            ps = SQL.getConnection().prepareStatement("CREATE TABLE IF NOT EXISTS notes (ID INT NOT NULL AUTO_INCREMENT,TicketID INT,NoteID INT,Name VARCHAR(100),Deleted BOOLEAN,Message VARCHAR(255),PRIMARY KEY (ID))");
            ps.executeUpdate();
            ps = SQL.getConnection().prepareStatement("CREATE TABLE IF NOT EXISTS reporters (ID INT NOT NULL AUTO_INCREMENT,Uuid VARCHAR(36),Name VARCHAR(100),PRIMARY KEY (ID))");
            ps.executeUpdate();
            ps = SQL.getConnection().prepareStatement("CREATE TABLE IF NOT EXISTS servers (ID INT NOT NULL AUTO_INCREMENT,Bungee VARCHAR(100),Server VARCHAR(100),PRIMARY KEY (ID))");
            ps.executeUpdate();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Inserts the ticket only if its ID is free. INSERT IGNORE also skips the row if another
     * insert takes the same primary key between the check and the write.
     */
    public void createTicket(Ticket ticket){
        try {
            if (!existsTicket(ticket.getID())){
                PreparedStatement ps = SQL.getConnection().prepareStatement("INSERT IGNORE INTO tickets (ID,Uuid,Bungee,Time,World,X,Y,Z,Yaw,Pitch,State,Message) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)");
                ps.setInt(1, ticket.getID());
                // A ticket with no reporter is stored under the literal Uuid "Console". getTicket
                // turns that value back into a null reporter.
                ps.setString(2,ticket.getReporter() == null ? "Console" : ticket.getReporter().getUUID().toString());
                ps.setString(3,ticket.getServer().getBungeeName());
                ps.setString(4, pluginManager.messageManager.getDateString(ticket.getTime()));
                ps.setString(5, ticket.getWorldName());
                // Only whole block coordinates are stored, so the fractional part of the position
                // is lost.
                ps.setInt(6, ticket.getLocation().getBlockX());
                ps.setInt(7, ticket.getLocation().getBlockY());
                ps.setInt(8, ticket.getLocation().getBlockZ());
                // Yaw and pitch are rounded to whole degrees for the INT columns, for example 89.6
                // becomes 90 and -12.4 becomes -12.
                ps.setInt(9, Math.round(ticket.getLocation().getYaw()));
                ps.setInt(10, Math.round(ticket.getLocation().getPitch()));
                ps.setString(11, ticket.getState().name());
                ps.setString(12, ticket.getMessage());
                ps.executeUpdate();
                ps.close();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true if at least one row has this ID. A query failure also returns false, so callers
     * treat an error as "no such ticket". try-with-resources closes the statement and, with it,
     * its ResultSet.
     */
    public boolean existsTicket(Integer id) {
        try (PreparedStatement ps = SQL.getConnection().prepareStatement("SELECT * FROM tickets WHERE ID=?")) {
            ps.setInt(1, id);
            ResultSet results = ps.executeQuery();
            if (!results.next()){
                return false;
            }
            return true;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Works like existsTicket but matches the UUID in its string form against reporters.Uuid.
     */
    public boolean existsReporter(UUID uuid) {
        try (PreparedStatement ps = SQL.getConnection().prepareStatement("SELECT * FROM reporters WHERE Uuid=?")) {
            ps.setString(1, uuid.toString());
            ResultSet results = ps.executeQuery();
            if (!results.next()){
                return false;
            }
            return true;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Works like existsTicket but matches the Bungee name in servers.
     */
    public boolean existsServer(String bungee) {
        try (PreparedStatement ps = SQL.getConnection().prepareStatement("SELECT * FROM servers WHERE Bungee=?")) {
            ps.setString(1, bungee);
            ResultSet results = ps.executeQuery();
            if (!results.next()){
                return false;
            }
            return true;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Removes all tickets, comments and notes but keeps the reporters and servers tables. TRUNCATE
     * also resets the auto-increment counters of comments and notes.
     */
    public void emptyTable(){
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

    /**
     * Writes nothing if the ticket row does not exist, so the ticket must be created first. The
     * stored row gets its own auto ID, and the comment's own ID goes into CommentID.
     */
    public void addComment(Integer ticketID,Comment comment){
        try {
            if (existsTicket(ticketID)){
                PreparedStatement ps = SQL.getConnection().prepareStatement("INSERT IGNORE INTO comments (TicketID,CommentID,Name,Deleted,Message) VALUES (?,?,?,?,?)");
                ps.setInt(1, ticketID);
                ps.setInt(2, comment.getID());
                ps.setString(3, comment.getCommenter());
                ps.setBoolean(4,comment.isDeleted());
                ps.setString(5, comment.getMessage());
                ps.executeUpdate();
                ps.close();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Mirrors addComment for the notes table. The note's ID is stored in NoteID under the given
     * ticket.
     */
    public void addNote(Integer ticketID,Note note){
        try {
            if (existsTicket(ticketID)){
                PreparedStatement ps = SQL.getConnection().prepareStatement("INSERT IGNORE INTO notes (TicketID,NoteID,Name,Deleted,Message) VALUES (?,?,?,?,?)");
                ps.setInt(1, ticketID);
                ps.setInt(2, note.getID());
                ps.setString(3, note.getNoter());
                ps.setBoolean(4,note.isDeleted());
                ps.setString(5, note.getMessage());
                ps.executeUpdate();
                ps.close();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Skips the insert if a row with this UUID already exists. A changed name is written through
     * updateReporter instead.
     */
    public void addReporter(Reporter reporter){
        try {
            if (!existsReporter(reporter.getUUID())){
                PreparedStatement ps = SQL.getConnection().prepareStatement("INSERT IGNORE INTO reporters (Uuid,Name) VALUES (?,?)");
                ps.setString(1, reporter.getUUID().toString());
                ps.setString(2, reporter.getName());
                ps.executeUpdate();
                ps.close();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Inserts without checking existsServer first. Whether a second row with the same Bungee name
     * is created depends on the table, which has no unique key on that column.
     */
    public void addServer(Server server){
        try {
            PreparedStatement ps = SQL.getConnection().prepareStatement("INSERT IGNORE INTO servers (Bungee,Server) VALUES (?,?)");
            ps.setString(1, server.getBungeeName());
            ps.setString(2, server.getServerName());
            ps.executeUpdate();
            ps.close();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Persists only the State column. Every other ticket field is fixed once createTicket has
     * written it.
     */
    public void updateTicket(Ticket ticket){
        try {
            PreparedStatement ps = SQL.getConnection().prepareStatement("UPDATE tickets SET State=? WHERE ID=?");
            ps.setString(1, ticket.getState().name());
            ps.setInt(2, ticket.getID());
            ps.executeUpdate();
            ps.close();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Changes only the Deleted flag of the comment with this ticket and comment number. Deleting a
     * comment is therefore a flag change, not a row removal.
     */
    public void updateComment(Integer ticketID,Comment comment){
        try {
            PreparedStatement ps = SQL.getConnection().prepareStatement("UPDATE comments SET Deleted=? WHERE TicketID=? AND CommentID=?");
            ps.setBoolean(1, comment.isDeleted());
            ps.setInt(2, ticketID);
            ps.setInt(3, comment.getID());
            ps.executeUpdate();
            ps.close();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as updateComment, for the note matched by TicketID and NoteID.
     */
    public void updateNote(Integer ticketID,Note note){
        try {
            PreparedStatement ps = SQL.getConnection().prepareStatement("UPDATE notes SET Deleted=? WHERE TicketID=? AND NoteID=?");
            ps.setBoolean(1, note.isDeleted());
            ps.setInt(2, ticketID);
            ps.setInt(3, note.getID());
            ps.executeUpdate();
            ps.close();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Rewrites the display name for the reporter's UUID. Nothing changes if no row has that UUID.
     */
    public void updateReporter(Reporter reporter){
        try {
            PreparedStatement ps = SQL.getConnection().prepareStatement("UPDATE reporters SET Name=? WHERE Uuid=?");
            ps.setString(1, reporter.getName());
            ps.setString(2, reporter.getUUID().toString());
            ps.executeUpdate();
            ps.close();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Rewrites the server name stored for a Bungee name. Nothing changes if that Bungee name has
     * no row.
     */
    public void updateServer(Server server){
        try {
            PreparedStatement ps = SQL.getConnection().prepareStatement("UPDATE servers SET Server=? WHERE Bungee=?");
            ps.setString(1, server.getServerName());
            ps.setString(2, server.getBungeeName());
            ps.executeUpdate();
            ps.close();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a full Ticket from its row plus all its comments and notes. Returns null if the ID
     * does not exist or the main query fails.
     */
    public Ticket getTicket(Integer id){
        Ticket ticket = null;
        try {
            if (existsTicket(id)){
                PreparedStatement ps = SQL.getConnection().prepareStatement("SELECT * FROM tickets WHERE ID=?");
                ps.setInt(1,id);
                ResultSet rs = ps.executeQuery();
                if (rs.next()){
                    // Comments are keyed by CommentID. A failure while loading them is printed,
                    // and the ticket is still built with whatever was read.
                    Map<Integer, Comment> comments = new HashMap<>();
                    try {
                        PreparedStatement statement_comments = SQL.getConnection().prepareStatement("SELECT * FROM comments WHERE TicketID=?");
                        statement_comments.setInt(1, id);
                        ResultSet rs_comments = statement_comments.executeQuery();
                        while (rs_comments.next()) {
                            Integer comment_id = rs_comments.getInt("CommentID");
                            Comment comment = new Comment(comment_id, rs_comments.getString("Name"), rs_comments.getString("Message"), rs_comments.getBoolean("Deleted"));
                            comments.put(comment_id, comment);
                        }
                        statement_comments.close();
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }

                    Map<Integer, Note> notes = new HashMap<>();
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
                    // The literal "Console" leaves the reporter null. Any other value must parse
                    // as a UUID, or UUID.fromString throws an exception that the SQLException
                    // handler does not catch.
                    if (!rs.getString("UUID").equals("Console")){
                        reporter = pluginManager.reporters.get(UUID.fromString(rs.getString("UUID")));
                        // A UUID that is not in the cache becomes a reporter named "unknown", and
                        // newReporter registers it in the plugin.
                        if (reporter == null){
                            reporter = new Reporter(UUID.fromString(rs.getString("Uuid")),"unknown");
                            pluginManager.newReporter(reporter);
                        }
                    }
                    Server server = pluginManager.servers.get(rs.getString("Bungee"));
                    // An unknown Bungee name gets a placeholder server named "unknown". Unlike the
                    // reporter, it is not added to pluginManager.servers.
                    if (server == null){
                        server = new Server(rs.getString("Bungee"),"unknown");
                    }

                    // The Time text is turned back into a date by getStringDate, the counterpart
                    // of getDateString in createTicket. The world name is passed on separately as
                    // well as inside the Location. State is uppercased before valueOf, so stored
                    // names match the enum regardless of case, but a name that is not a
                    // TicketState throws.
                    ticket = new Ticket(id,reporter,server,pluginManager.messageManager.getStringDate(rs.getString("Time")),
                            new Location(Bukkit.getWorld(rs.getString("World")),rs.getInt("X"),rs.getInt("Y"),rs.getInt("Z"),rs.getInt("Yaw"),rs.getInt("Pitch")),
                            rs.getString("World"),TicketState.valueOf(rs.getString("State").toUpperCase()),rs.getString("Message"),
                            comments,notes);
                }
                ps.close();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return ticket;
    }


    /**
     * Merges the database into the given map and returns that same map. Tickets already in the map
     * get a fresh state and their missing comments and notes. Tickets not in the map are loaded
     * whole through getTicket. Map entries with no database row are left untouched. For example,
     * with rows 1 and 2 in the database and only ticket 1 in the map, ticket 1 is refreshed in
     * place and ticket 2 is added.
     */
    public Map<Integer, Ticket> updateTickets(Map<Integer, Ticket> tickets) {

        // Lists the ticket IDs that have any comment or note, with no duplicates. The per-ticket
        // queries below then run only for tickets that need them.
        List<Integer> ticketsWithComments = new ArrayList<>();
        List<Integer> ticketsWithNotes = new ArrayList<>();
        try {
            PreparedStatement ps = SQL.getConnection().prepareStatement("SELECT TicketID FROM comments");
            ResultSet rs = ps.executeQuery();
            while (rs.next()){
                Integer id = rs.getInt("TicketID");
                if (!ticketsWithComments.contains(id)){
                    ticketsWithComments.add(id);
                }
            }
            ps.close();
            ps = SQL.getConnection().prepareStatement("SELECT TicketID FROM notes");
            rs = ps.executeQuery();
            while (rs.next()){
                Integer id = rs.getInt("TicketID");
                if (!ticketsWithNotes.contains(id)){
                    ticketsWithNotes.add(id);
                }
            }
            ps.close();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        try {
            // Reads only the ID and State columns. Existing tickets need nothing else, and new
            // ones are fetched whole.
            PreparedStatement ps = SQL.getConnection().prepareStatement("SELECT ID, STATE FROM tickets");
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                Integer id = rs.getInt("ID");
                if (tickets.containsKey(id)){
                    Ticket ticket = tickets.get(id);
                    ticket.setState(TicketState.valueOf(rs.getString("State").toUpperCase()));
                    if (ticketsWithComments.contains(id)){
                        Map<Integer,Comment> comments = ticket.getComments();
                        try {
                            PreparedStatement statement_comments = SQL.getConnection().prepareStatement("SELECT CommentID, Deleted FROM comments WHERE TicketID=?");
                            statement_comments.setInt(1,id);
                            ResultSet rs_comments = statement_comments.executeQuery();
                            while (rs_comments.next()){
                                Integer comment_id = rs_comments.getInt("CommentID");
                                if (comments.containsKey(comment_id)){
                                    Comment comment = comments.get(comment_id);
                                    // The deleted flag only moves from false to true here. A
                                    // comment deleted in memory stays deleted even if the row says
                                    // otherwise.
                                    if (rs_comments.getBoolean("Deleted") && !comment.isDeleted()){
                                        comment.delete();
                                        comments.put(comment_id, comment);
                                    }
                                }else{
                                    // Comments missing from memory are read one at a time with
                                    // getComment.
                                    comments.put(comment_id, getComment(id,comment_id));
                                }
                            }
                            statement_comments.close();
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }
                        ticket.setComments(comments);
                    }
                    if (ticketsWithNotes.contains(id)){
                        Map<Integer,Note> notes = ticket.getNotes();
                        try {
                            PreparedStatement statement_notes = SQL.getConnection().prepareStatement("SELECT NoteID, Deleted FROM notes WHERE TicketID=?");
                            statement_notes.setInt(1,id);
                            ResultSet rs_notes = statement_notes.executeQuery();
                            while (rs_notes.next()){
                                Integer note_id = rs_notes.getInt("NoteID");
                                if (notes.containsKey(note_id)){
                                    Note note = notes.get(note_id);
                                    // Same one-way delete merge as for comments.
                                    if (rs_notes.getBoolean("Deleted") && !note.isDeleted()){
                                        note.delete();
                                        notes.put(note_id, note);
                                    }
                                }else{
                                    notes.put(note_id, getNote(id,note_id));
                                }
                            }
                            statement_notes.close();
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }
                        ticket.setNotes(notes);
                    }
                    tickets.put(id,ticket);
                }else{
                    // New tickets are loaded through getTicket, which repeats the existence check
                    // and reads comments and notes itself.
                    tickets.put(id, getTicket(id));
                }
            }
            ps.close();

            return tickets;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return tickets;
    }

    /**
     * Refreshes cached reporter names from the table and adds reporters that are not cached yet.
     * It returns the same map it changed, and cached entries with no row stay as they are.
     */
    public Map<UUID, Reporter> updateReporters(Map<UUID, Reporter> reporters) {
        try {
            PreparedStatement ps = SQL.getConnection().prepareStatement("SELECT * FROM reporters");
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                // Every Uuid stored in reporters must parse as a UUID. Unlike tickets, this table
                // never holds "Console".
                UUID uuid = UUID.fromString(rs.getString("Uuid"));
                if (reporters.containsKey(uuid)){
                    Reporter reporter = reporters.get(uuid);
                    if (!rs.getString("Name").equals(reporter.getName())){
                        reporter.setName(rs.getString("Name"));
                        reporters.put(uuid,reporter);
                    }
                }else{
                    reporters.put(uuid, getReporter(uuid));
                }
            }
            ps.close();
            return reporters;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return reporters;
    }

    /**
     * Works like updateReporters, keyed by Bungee name. Only the Server name of cached entries is
     * overwritten.
     */
    public Map<String, Server> updateServers(Map<String, Server> servers) {
        try {
            PreparedStatement ps = SQL.getConnection().prepareStatement("SELECT * FROM servers");
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                String bungee = rs.getString("Bungee");
                if (servers.containsKey(bungee)){
                    Server server = servers.get(bungee);
                    if (!rs.getString("Server").equals(server.getServerName())){
                        server.setServerName(rs.getString("Server"));
                        servers.put(bungee,server);
                    }
                }else{
                    servers.put(bungee, getServer(bungee));
                }
            }
            ps.close();
            return servers;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return servers;
    }

    /**
     * Returns null if the UUID has no row or the query fails.
     */
    public Reporter getReporter(UUID uuid) {
        Reporter reporter = null;
        try {
            if (existsReporter(uuid)){
                PreparedStatement ps = SQL.getConnection().prepareStatement("SELECT * FROM reporters WHERE Uuid=?");
                ps.setString(1,uuid.toString());
                ResultSet rs = ps.executeQuery();
                if (rs.next()){
                    reporter = new Reporter(uuid,rs.getString("Name"));
                }
                ps.close();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return reporter;
    }

    /**
     * Returns null if the Bungee name has no row or the query fails.
     */
    public Server getServer(String bungee) {
        Server server = null;
        try {
            if (existsServer(bungee)){
                PreparedStatement ps = SQL.getConnection().prepareStatement("SELECT * FROM servers WHERE Bungee=?");
                ps.setString(1,bungee);
                ResultSet rs = ps.executeQuery();
                if (rs.next()){
                    server = new Server(bungee, rs.getString("Server"));
                }
                ps.close();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return server;
    }

    /**
     * Reads one comment by ticket and comment number for updateTickets. Returns null if no row
     * matches.
     */
    private Comment getComment(Integer ticketID, Integer commentID) {
        Comment comment = null;
        try {
            PreparedStatement ps = SQL.getConnection().prepareStatement("SELECT * FROM comments WHERE TicketID=? AND CommentID=?");
            ps.setInt(1,ticketID);
            ps.setInt(2,commentID);
            ResultSet rs = ps.executeQuery();
            if (rs.next()){
                comment = new Comment(commentID,rs.getString("Name"),rs.getString("Message"),rs.getBoolean("Deleted"));
            }
            ps.close();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return comment;
    }

    /**
     * Counterpart of getComment for notes.
     */
    private Note getNote(Integer ticketID, Integer noteID) {
        Note note = null;
        try {
            PreparedStatement ps = SQL.getConnection().prepareStatement("SELECT * FROM notes WHERE TicketID=? AND NoteID=?");
            ps.setInt(1,ticketID);
            ps.setInt(2,noteID);
            ResultSet rs = ps.executeQuery();
            if (rs.next()){
                note = new Note(noteID,rs.getString("Name"),rs.getString("Message"),rs.getBoolean("Deleted"));
            }
            ps.close();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return note;
    }


    /**
     * The IDs come back in ascending order, and getavailableID relies on that to find the highest
     * one.
     */
    public List<Integer> getTicketIDs() {
        List<Integer> ticketIDs = new ArrayList<>();
        try {
            PreparedStatement ps = SQL.getConnection().prepareStatement("SELECT * FROM tickets ORDER BY ID ASC");
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                ticketIDs.add(rs.getInt("ID"));
            }
            ps.close();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return ticketIDs;
    }

    /**
     * Returns the UUIDs of every reporter row, in the order the database returns them.
     */
    public List<UUID> getReporterUUIDs() {
        List<UUID> reporterUUIDs = new ArrayList<>();
        try {
            PreparedStatement ps = SQL.getConnection().prepareStatement("SELECT * FROM reporters");
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                reporterUUIDs.add(UUID.fromString(rs.getString("Uuid")));
            }
            return reporterUUIDs;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return reporterUUIDs;
    }

    /**
     * Returns the Bungee name of every server row.
     */
    public List<String> getServerIDs() {
        List<String> serverIDs = new ArrayList<>();
        try {
            PreparedStatement ps = SQL.getConnection().prepareStatement("SELECT * FROM servers");
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                serverIDs.add(rs.getString("Bungee"));
            }
            return serverIDs;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return serverIDs;
    }

    /**
     * Returns one more than the highest ticket ID, or 1 when there are no tickets. For example,
     * IDs 1, 2 and 5 give 6, so gaps left by missing IDs are never reused. If the ID query fails,
     * the list is empty and the result is also 1.
     */
    public Integer getavailableID() {
        List<Integer> ids = getTicketIDs();
        Integer id = 1;
        if (ids.size() > 0) {
            id = ids.get(ids.size() - 1) + 1;
        }
        return id;
    }


    /**
     * Returns true only if a tickets table exists but no reporters table does. It also returns
     * true when there is no connection or when the metadata lookup throws. With no tickets table
     * at all, or with both tables present, it returns false.
     */
    public Boolean isOutdatedDataStructure() {
        if (!SQL.isConnected()) {
            return true;
        }

        // The old layout has a tickets table but no reporters table
        try {
            ResultSet rs = SQL.getConnection().getMetaData().getTables(SQL.getConnection().getCatalog(), null, "tickets", null);
            if (!rs.next()){
                return false;
            }
            rs = SQL.getConnection().getMetaData().getTables(SQL.getConnection().getCatalog(), null, "reporters", null);
            if (rs.next()){
                return false;
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return true;
    }

    /**
     * Uses the same query as getTicketIDs. It is meant for a tickets table in the older layout,
     * which it reads the same way.
     */
    public List<Integer> getTicketIDsFromOldSystem() {
        List<Integer> ticketIDs = new ArrayList<>();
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
     * Reads the older columns, some of which the current tickets table does not have, such as
     * Name, Server, Location, Comments and Notes. It returns them as strings in a fixed order: id,
     * UUID, Name, Bungee, Server, Time, Location, State, Message, Comments, Notes. Callers must
     * read the 11 values by position. The list is empty if no row matches or the query fails.
     */
    public List<String> getTicketFromOldSystem(Integer id) {
        List<String> ticketinfo = new ArrayList<>();
        try {
            PreparedStatement ps = SQL.getConnection().prepareStatement("SELECT * FROM tickets WHERE ID=?");
            ps.setInt(1,id);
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
     * Drops only the tickets table. After this, createTable's IF NOT EXISTS will create tickets
     * again in the current layout.
     */
    public void deleteOldData() {
        try {
            PreparedStatement ps = SQL.getConnection().prepareStatement("DROP TABLE tickets");
            ps.executeUpdate();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Closes whatever connection SQL currently hands out. Any later call in this class uses
     * SQL.getConnection() again.
     */
    public void closeConnection(){
        try {
            SQL.getConnection().close();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

}
