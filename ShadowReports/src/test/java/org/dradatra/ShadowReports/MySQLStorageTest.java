/*
 * Runs the ticket commands with MySQL storage enabled and checks the resulting tables directly
 * over JDBC. Before each test a connection is opened and the five tables are dropped, so each test
 * starts with no tables or with the ones it creates itself; the connection is closed after each
 * test. sql runs setup statements and rows flattens each query result row into a pipe-joined
 * string, so whole tables are compared as lists. startMySQL adds mysql.enabled to any other
 * settings and starts the server through ServerTestBase.
 */
package org.dradatra.ShadowReports;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The /ticket subcommands on MySQL (the local MariaDB, database and user "shadowreports"), checked in the tables
 * with plain JDBC. In CI an unreachable database fails; elsewhere these tests are skipped then.
 */
class MySQLStorageTest extends ServerTestBase {

    /**
     * Steve's offline-mode UUID, built the same way the server builds it, so it matches the Uuid
     * columns.
     */
    static final String STEVE = UUID.nameUUIDFromBytes("OfflinePlayer:Steve".getBytes(StandardCharsets.UTF_8)).toString();
    /**
     * Opened anew before each test and closed after it; it stays null if the connection failed.
     */
    Connection db;

    @BeforeEach
    void dropTables() throws Exception {
        try {
            db = DriverManager.getConnection("jdbc:mysql://localhost:3306/shadowreports?useSSL=false", "shadowreports", "shadowreports");
        } catch (SQLException e) {
            // With the CI variable set, an unreachable database fails the test; elsewhere
            // assumeTrue(false) aborts it as skipped.
            if (System.getenv("CI") != null) throw e;
            assumeTrue(false, "MariaDB not reachable: " + e.getMessage());
        }
        // Dropping every table gives each test empty storage; the plug-in recreates the tables
        // when it starts.
        sql("DROP TABLE IF EXISTS tickets, comments, notes, reporters, servers");
    }

    @AfterEach
    void closeDb() throws SQLException {
        if (db != null) db.close();
    }

    @Test
    void commandsWriteTheRowsAndDeletedFlagsSurviveARestart() throws Exception {
        List<String> out = startMySQL();
        int connecting = indexOf(out, text("database_connecting"));
        // indexOf gives -1 when a line is missing, so this checks that "connecting" appears and
        // comes before "success".
        assertTrue(connecting >= 0 && connecting < indexOf(out, text("database_connection_success")), out::toString);
        assertPrinted(out, text("tickets_loaded"));
        // Starting against empty storage creates exactly these five tables.
        assertEquals(List.of("comments", "notes", "reporters", "servers", "tickets"), rows("SHOW TABLES"));

        run("join Steve", "join Alex op", "as Steve ticket open The lava at spawn burns my house");
        // Steve's position is stored as separate World, X, Y and Z columns; the name goes to
        // reporters and the server name to servers, keyed by Bungee.
        assertEquals(List.of("1|" + STEVE + "|server|world|0|64|0|OPEN|The lava at spawn burns my house"), rows("SELECT ID,Uuid,Bungee,World,X,Y,Z,State,Message FROM tickets"));
        assertEquals(List.of(STEVE + "|Steve"), rows("SELECT Uuid,Name FROM reporters"));
        assertEquals(List.of("server|Server"), rows("SELECT Bungee,Server FROM servers"));

        // Console adds comment 1 and Alex adds note 1. Both are then deleted, and closing with
        // text adds that text as comment 2.
        run("ticket comment 1 We are on it", "as Alex ticket note 1 Check the logs", "ticket deletecomment 1 1 confirm",
                "as Alex ticket deletenote 1 1 confirm", "ticket close 1 Fixed it");
        // A deleted comment keeps its row; only its Deleted flag becomes 1.
        assertEquals(List.of("1|1|Console|1|We are on it", "1|2|Console|0|Fixed it"), rows("SELECT TicketID,CommentID,Name,Deleted,Message FROM comments ORDER BY CommentID"));
        assertEquals(List.of("1|1|Alex|1|Check the logs"), rows("SELECT TicketID,NoteID,Name,Deleted,Message FROM notes"));
        // Closing sets REPORT; the state becomes CLOSED only once the reporter reads the ticket.
        assertEquals(List.of("REPORT"), rows("SELECT State FROM tickets"));
        run("as Steve ticket read 1");
        assertEquals(List.of("CLOSED"), rows("SELECT State FROM tickets"));
        run("ticket reopen 1");
        assertEquals(List.of("OPEN"), rows("SELECT State FROM tickets"));

        restart();
        // After the restart, deleting the same comment and note again fails, and completion offers
        // only comment 2, so the Deleted flags were loaded from the tables.
        out = run("join Alex op", "ticket deletecomment 1 1 confirm", "ticket deletenote 1 1 confirm", "tab Alex ticket deletecomment 1 ", "ticket history Steve");
        assertPrinted(out, text("invalid_commentid"));
        assertPrinted(out, text("invalid_noteid"));
        assertPrinted(out, "[Alex] tab: 2");
        assertPrinted(out, "#1 open Steve - The lava at spawn burns my house");
    }

    @Test
    void synchReloadClearDataAndJoinGoThroughTheTables() throws Exception {
        startMySQL();
        // Another server writes a ticket with a comment, and Steve is stored under an old name.
        sql("INSERT INTO tickets VALUES (7,'Console','other','12/01/2026 10:00:00','world',1,2,3,0,0,'OPEN','From another server')",
                "INSERT INTO servers (Bungee,Server) VALUES ('other','Other')",
                "INSERT INTO comments (TicketID,CommentID,Name,Deleted,Message) VALUES (7,1,'Bob',0,'remote comment')",
                "INSERT INTO reporters (Uuid,Name) VALUES ('" + STEVE + "','OldSteve')");
        run("ticket synch");
        List<String> out = run("ticket list", "ticket read 7");
        assertPrinted(out, "#7 open Console - From another server");
        // The server name is looked up from the servers table by the ticket's Bungee value.
        assertPrinted(out, "Server: Other");
        assertPrinted(out, "[1] Bob: remote comment");

        // Join: the stored name is brought up to date; the next ID follows the highest stored one.
        run("join Alex op");
        run("join Steve", "as Steve ticket open My chest was emptied overnight");
        // The join overwrites the stored reporter name with the current one.
        assertEquals(List.of(STEVE + "|Steve"), rows("SELECT Uuid,Name FROM reporters"));
        // The new ticket takes 8, one more than the highest ID stored.
        assertEquals(List.of("7", "8"), rows("SELECT ID FROM tickets ORDER BY ID"));

        // Changes made by another server to a ticket already in memory.
        sql("UPDATE comments SET Deleted=1 WHERE TicketID=7", "UPDATE tickets SET State='CLOSED' WHERE ID=7");
        run("ticket synch");
        out = run("ticket read 7");
        assertPrinted(out, "Ticket #7 by Console - closed");
        assertPrinted(out, "remote comment (deleted)");

        // Reload connects to the database again.
        out = run("ticket reload");
        assertPrinted(out, text("reload_complete"));
        assertPrinted(out, text("database_connection_success"));
        assertPrinted(run("ticket list"), "#8 open Steve - My chest was emptied overnight");

        out = run("ticket cleardata confirm", "ticket list", "ticket read 8", "tab Alex ticket read ");
        assertPrinted(out, text("clear_data_user"));
        assertPrinted(out, text("no_tickets"));
        assertPrinted(out, text("invalid_id"));
        assertTrue(out.contains("[Alex] tab:"), out::toString);
        // The four counts come back as one row; after the clear one reporters row is still there.
        assertEquals(List.of("0|0|0|1"), rows("SELECT (SELECT COUNT(*) FROM tickets),(SELECT COUNT(*) FROM comments),(SELECT COUNT(*) FROM notes),(SELECT COUNT(*) FROM reporters)"));
    }

    @Test
    void wrongPasswordRefusesCommandsUntilTheReminderTaskReconnects() throws Exception {
        startMySQL();
        run("join Steve", "as Steve ticket open The lava at spawn burns my house");

        // The restart uses a wrong password and reconnect_timer 1, so the connection fails and a
        // retry is tried soon after.
        List<String> out = startMySQL("mysql.password", "wrong", "reconnect_timer", 1);
        assertPrinted(out, text("database_connecting"));
        assertPrinted(out, text("database_connection_failed"));
        assertNotPrinted(out, text("database_connection_success"));
        out = run("join Steve", "join Alex op", "ticket list", "as Steve ticket open Nothing works here anymore", "as Alex ticket read 1", "ticket reload");
        // Alex's join, the console's list and Alex's read each get the staff message, three in
        // all, and Steve's open gets the player message.
        assertEquals(3, out.stream().filter(l -> l.contains(text("no_connection_staff"))).count(), out::toString);
        assertPrinted(out, "[Steve] [ShadowReports] " + text("no_connection_player"));
        assertPrinted(out, text("reload_complete"));
        // Only the ticket from before the failure is in the table; Steve's open during the outage
        // stored nothing.
        assertEquals(List.of("1"), rows("SELECT ID FROM tickets"));

        File file = new File(dataFolder(), "config.yml");
        YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
        // The password is fixed only in config.yml. The reconnect then succeeds without a reload,
        // so it reads the file itself.
        config.set("mysql.password", "shadowreports");
        config.save(file);
        out = new ArrayList<>();
        // Waits up to 20 rounds of 20 ticks, collecting the output, until the tickets are loaded
        // again.
        for (int i = 0; i < 20 && out.stream().noneMatch(l -> l.contains(text("tickets_loaded"))); i++) {
            server.waitTicks(20);
            server.awaitIdle();
            out.addAll(server.drain());
        }
        assertPrinted(out, text("database_connection_success"));
        assertPrinted(run("ticket list"), "#1 open Steve - The lava at spawn burns my house");
    }

    @Test
    void upgradeMovesTheOldTicketsTableIntoTheCurrentTables() throws Exception {
        // The old layout is a single tickets table in which Location is one string and Comments
        // and Notes are semicolon-joined text.
        sql("CREATE TABLE tickets (ID INT, UUID VARCHAR(36), Name VARCHAR(100), Bungee VARCHAR(100), Server VARCHAR(100), Time VARCHAR(19),"
                + " Location VARCHAR(255), State VARCHAR(10), Message VARCHAR(255), Comments TEXT, Notes TEXT, PRIMARY KEY (ID))",
                "INSERT INTO tickets VALUES (1,'" + STEVE + "','Steve','lobby','Lobby','12/01/2026 10:00:00','world;10;64;-5;90;0','OPEN','Old ticket one',"
                        + "'Alex;hi there;Steve;%deleted%bye','Alex;a note'),"
                        + " (3,'Console','Console','survival','Survival','12/02/2026 11:00:00','world;1;2;3','CLOSED','Old console ticket',NULL,NULL)");
        // On start the plug-in sees the old table and reports outdated data.
        assertPrinted(startMySQL(), text("data_outdated"));
        List<String> out = run("ticket list", "ticket upgrade", "ticket upgrade confirm");
        assertPrinted(out, text("data_outdated_staff"));
        assertPrinted(out, text("upgrade_data_confirmation"));
        assertPrinted(out, text("data_upgrade_complete"));

        // Ticket 3's location has only three numbers, so the last two numeric columns become 0.
        assertEquals(List.of("1|" + STEVE + "|lobby|12/01/2026 10:00:00|world|10|64|-5|90|0|OPEN|Old ticket one",
                "3|Console|survival|12/02/2026 11:00:00|world|1|2|3|0|0|CLOSED|Old console ticket"), rows("SELECT * FROM tickets ORDER BY ID"));
        assertEquals(List.of("1|1|Alex|0|hi there", "1|2|Steve|1|bye"), rows("SELECT TicketID,CommentID,Name,Deleted,Message FROM comments ORDER BY CommentID"));
        assertEquals(List.of("1|1|Alex|0|a note"), rows("SELECT TicketID,NoteID,Name,Deleted,Message FROM notes"));
        assertEquals(List.of(STEVE + "|Steve"), rows("SELECT Uuid,Name FROM reporters"));
        // servers gets both old servers from the tickets plus this server's own entry.
        assertEquals(List.of("lobby|Lobby", "server|Server", "survival|Survival"), rows("SELECT Bungee,Server FROM servers ORDER BY Bungee"));
        out = run("ticket list", "ticket read 1");
        assertPrinted(out, "#3 closed Console - Old console ticket");
        assertPrinted(out, "[2] Steve: bye (deleted)");
    }

    private List<String> startMySQL(Object... settings) throws Exception {
        // mysql.enabled true goes first and the caller's key/value pairs follow.
        List<Object> all = new ArrayList<>(List.of("mysql.enabled", true));
        all.addAll(List.of(settings));
        return start(all.toArray());
    }

    private void sql(String... statements) throws SQLException {
        try (Statement st = db.createStatement()) {
            // The statements run in order on one Statement; the first one that fails stops the
            // rest and throws.
            for (String s : statements) st.executeUpdate(s);
        }
    }

    private List<String> rows(String query) throws SQLException {
        List<String> rows = new ArrayList<>();
        try (Statement st = db.createStatement(); ResultSet rs = st.executeQuery(query)) {
            int n = rs.getMetaData().getColumnCount();
            while (rs.next()) {
                // Column values are read as strings and joined with '|', so each row compares as
                // one string.
                StringBuilder row = new StringBuilder(rs.getString(1));
                for (int i = 2; i <= n; i++) row.append('|').append(rs.getString(i));
                rows.add(row.toString());
            }
        }
        return rows;
    }

    private static int indexOf(List<String> lines, String fragment) {
        // Returns the index of the first line containing the fragment, or -1 when no line does.
        for (int i = 0; i < lines.size(); i++) if (lines.get(i).contains(fragment)) return i;
        return -1;
    }
}
