/*
 * Drives the /ticket command set against a simulated server that stores tickets in data.yml, using
 * helpers inherited from ServerTestBase: each test calls start with optional setting pairs, feeds
 * scripted lines to run (player joins, "as <name>" commands, bare console commands), then checks
 * the returned output lines and the stored entries read through data(). The line helper picks out
 * a line meant for one recipient by its "[Name] " prefix. The first group of tests walks the
 * normal path of each subcommand and the second covers permission, id, page and state errors. Most
 * tests begin from steveAndAlexWithTicket, so ticket #1 belongs to Steve there.
 */
package org.dradatra.ShadowReports;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/** The /ticket subcommands on data.yml storage, run as the console and as players. */
class TicketCommandsTest extends ServerTestBase {

    /**
     * The uuid expected on Steve's stored ticket, the name-based UUID of "OfflinePlayer:Steve",
     * which is how offline-mode servers derive a player's UUID.
     */
    static final String STEVE = UUID.nameUUIDFromBytes("OfflinePlayer:Steve".getBytes(StandardCharsets.UTF_8)).toString();

    /** The first line sent to who (a player's name, or "" for the console) holding fragment. */
    static String line(List<String> out, String who, String fragment) {
        for (String l : out) {
            // Console lines are the ones without a prefix for Steve, Alex or Bob, so a test that
            // adds another player name must add it to this pattern or that player's lines would
            // count as the console's.
            boolean mine = who.isEmpty() ? !l.matches("^\\[(Steve|Alex|Bob)\\] .*") : l.startsWith("[" + who + "] ");
            if (mine && l.contains(fragment)) return l;
        }
        // fail is generic, so its result satisfies the String return type, but it throws before
        // anything is returned; the message carries the whole output to show what was printed
        // instead.
        return fail("no line for '" + who + "' with '" + fragment + "' in " + out);
    }

    /** Steve (non-op) and Alex (op) online, and Steve's ticket #1 open. */
    void steveAndAlexWithTicket(Object... settings) throws Exception {
        // The callers pass settings as alternating key and value, for example "ticket.per_page",
        // 2.
        start(settings);
        // Steve must join before "as Steve" can run, and Alex joins as op to see the staff side;
        // the first ticket opened after start gets id 1.
        run("join Steve", "join Alex op", "as Steve ticket open The lava burns my house");
    }

    // --------------------------------------------------------- one test per subcommand

    @Test
    void openStoresPlayerAndConsoleTicketsAndTellsStaff() throws Exception {
        start();
        // Moving Steve first makes the stored location checkable as 10 70 -5.
        run("join Steve", "join Alex op", "move Steve world 10 70 -5");
        List<String> out = run("as Steve ticket open The lava burns my house");
        line(out, "Steve", text("ticket_submitted"));
        // Output shows click and hover events as bracketed suffixes, so this expects the staff
        // notice to link to "ticket read 1".
        assertTrue(line(out, "Alex", "The lava burns my house").endsWith("[click RUN_COMMAND: /shadowreports:ticket read 1] [hover: Click to read ticket #1]"));
        assertEquals(STEVE, data().getString("tickets.1.uuid"));
        assertEquals(List.of(10, 70, -5), List.of(data().getInt("tickets.1.location.x"), data().getInt("tickets.1.location.y"), data().getInt("tickets.1.location.z")));

        // A console ticket is expected to take the next id, 2, with uuid "Console" and a location
        // at 0 0 0 in "world".
        out = run("ticket open The console saw lag");
        line(out, "", text("ticket_submitted"));
        line(out, "Alex", "[click RUN_COMMAND: /shadowreports:ticket read 2]");
        assertEquals("Console", data().getString("tickets.2.uuid"));
        assertEquals("world", data().getString("tickets.2.location.world"));
        assertEquals(List.of(0, 0, 0), List.of(data().getInt("tickets.2.location.x"), data().getInt("tickets.2.location.y"), data().getInt("tickets.2.location.z")));
        assertEquals("OPEN", data().getString("tickets.2.state"));
    }

    @Test
    void readListsOpenTicketsForStaffAndShowsOne() throws Exception {
        // With two tickets per page and three open tickets, the first page holds #1 and #2, so the
        // third is absent and the "continues" line appears.
        steveAndAlexWithTicket("ticket.per_page", 2);
        run("ticket open second console ticket", "ticket open third console ticket");
        List<String> out = run("as Alex ticket read");
        line(out, "Alex", "#1 Steve - The lava burns my house");
        line(out, "Alex", "#2 Console - second console ticket");
        assertNotPrinted(out, "third console ticket");
        line(out, "Alex", text("ticketlist_continues"));

        // Steve is not staff but may still read his own ticket.
        out = run("as Alex ticket read 1", "as Steve ticket read 1");
        line(out, "Alex", "Message: The lava burns my house");
        line(out, "Steve", "Message: The lava burns my house");
    }

    @Test
    void commentAndNoteAreNumberedStoredAndToldToStaff() throws Exception {
        steveAndAlexWithTicket();
        // Bob holds only the staff permission, not op, and still receives staff notices.
        run("join Bob shadowreports.staff", "as Alex ticket comment 1 We are on it");
        List<String> out = run("ticket comment 1 Second look");
        line(out, "", text("ticket_commented_user"));
        line(out, "Bob", "Console commented on ticket #1");
        out = run("as Alex ticket note 1 Check the logs");
        line(out, "Alex", text("ticket_noted_user"));
        line(out, "Bob", "Alex added a note to ticket #1");

        // Comments and notes are numbered separately per ticket: Alex's comment is 1, the
        // console's is 2, and the first note is 1.
        assertEquals("Alex", data().getString("tickets.1.comments.1.commenter"));
        assertEquals("Second look", data().getString("tickets.1.comments.2.message"));
        assertEquals("Check the logs", data().getString("tickets.1.notes.1.message"));
        out = run("as Alex ticket read 1");
        line(out, "Alex", "[2] Console: Second look");
        line(out, "Alex", "[1] Alex: Check the logs");
    }

    @Test
    void closeStoresReasonTellsReporterAndReopenOpensAgain() throws Exception {
        steveAndAlexWithTicket();
        // Closing with a reason is expected to set the state to REPORT rather than CLOSED and to
        // store the reason as comment 1, while online Steve gets a link to read it.
        List<String> out = run("as Alex ticket close 1 Fixed it");
        line(out, "Alex", text("ticket_closed_user"));
        assertTrue(line(out, "Steve", text("ticket_closed_while_online")).contains("[click RUN_COMMAND: /shadowreports:ticket read 1]"));
        assertEquals("REPORT", data().getString("tickets.1.state"));
        assertEquals("Fixed it", data().getString("tickets.1.comments.1.message"));

        // Closing the console's ticket without a reason goes straight to CLOSED and creates no
        // comments section.
        run("ticket open The console saw lag", "ticket close 2");
        assertEquals("CLOSED", data().getString("tickets.2.state"));
        assertEquals(null, data().getConfigurationSection("tickets.2.comments"));

        out = run("as Alex ticket reopen 1");
        line(out, "Alex", text("ticket_reopened_user"));
        assertEquals("OPEN", data().getString("tickets.1.state"));
        line(run("as Alex ticket comment 1 open again"), "Alex", text("ticket_commented_user"));
    }

    @Test
    void deletionNeedsConfirmationAndStaysAfterRestart() throws Exception {
        steveAndAlexWithTicket();
        run("as Alex ticket comment 1 Secret answer", "as Alex ticket comment 1 Kept answer", "as Alex ticket note 1 Secret note");
        // Without "confirm", deletecomment only shows the comment and suggests the confirm
        // command, leaving the data untouched.
        List<String> out = run("as Alex ticket deletecomment 1 1");
        line(out, "Alex", "[1] Alex: Secret answer");
        line(out, "Alex", "[click SUGGEST_COMMAND: /shadowreports:ticket deletecomment 1 1 confirm]");
        assertEquals(false, data().getBoolean("tickets.1.comments.1.deleted"));
        line(run("as Alex ticket deletecomment 1 1 confirm"), "Alex", text("comment_deleted_user"));
        line(run("ticket deletenote 1 1"), "", "ticket deletenote 1 1 confirm");
        line(run("ticket deletenote 1 1 confirm"), "", text("note_deleted_user"));
        // Deletion is soft: the entry stays and only its deleted flag is set.
        assertEquals(true, data().getBoolean("tickets.1.comments.1.deleted"));
        assertEquals(true, data().getBoolean("tickets.1.notes.1.deleted"));

        // After the restart the players must join again, and the flags must have survived in
        // data.yml.
        restart();
        run("join Steve", "join Alex shadowreports.staff shadowreports.admin.readdeleted", "join Bob shadowreports.staff");
        out = run("as Steve ticket read 1", "as Bob ticket read 1", "as Alex ticket read 1");
        line(out, "Steve", "Kept answer");
        line(out, "Bob", "Kept answer");
        // Only Alex, who holds readdeleted, may see the deleted texts, marked "(deleted)"; the
        // reporter and plain staff see just the kept comment.
        assertTrue(out.stream().noneMatch(l -> !l.startsWith("[Alex]") && l.contains("Secret")), out::toString);
        line(out, "Alex", "[1] Alex: Secret answer (deleted)");
        line(out, "Alex", "[1] Alex: Secret note (deleted)");
        // Confirming the deletion of an already deleted comment counts as an invalid comment id.
        line(run("as Alex ticket deletecomment 1 1 confirm"), "Alex", text("invalid_commentid"));
    }

    @Test
    void listAndHistoryShowPagesWithMenu() throws Exception {
        // ticket.max 5 lets Steve hold three open tickets. With two per page the four tickets
        // split into page 1 (#1, #2) and page 2 (#3, #4), and "list" without a page opens the last
        // one.
        steveAndAlexWithTicket("ticket.per_page", 2, "ticket.max", 5);
        run("as Steve ticket open a second lava ticket", "ticket open a console ticket", "as Steve ticket open a third lava ticket");
        List<String> out = run("as Alex ticket list");
        line(out, "Alex", "#4 open Steve - a third lava ticket");
        line(out, "Alex", "[<<] Page 2 [>>] [click RUN_COMMAND: /shadowreports:ticket list 1] [hover: Previous page] [hover: There is no next page]");
        out = run("as Alex ticket list 1");
        line(out, "Alex", "#2 open Steve - a second lava ticket");
        line(out, "Alex", "[<<] Page 1 [>>] [hover: There is no previous page] [click RUN_COMMAND: /shadowreports:ticket list 2]");
        line(run("ticket list 1"), "", "#1 open Steve - The lava burns my house");

        // Steve's own history covers #1, #2 and #4, so page 1 ends at #2 and links to page 2.
        out = run("as Steve ticket history 1");
        line(out, "Steve", "#2 open - a second lava ticket");
        line(out, "Steve", "[click RUN_COMMAND: /shadowreports:ticket history 2]");
        // Given a name, history also opens on the last page, here page 2 with #4, linking back to
        // page 1.
        out = run("as Alex ticket history Steve");
        line(out, "Alex", "#4 open Steve - a third lava ticket");
        line(out, "Alex", "[click RUN_COMMAND: /shadowreports:ticket history Steve 1]");
        // The name is matched regardless of case, and the console's ticket #3 stays out of Steve's
        // history.
        out = run("ticket history steve 2");
        line(out, "", "#4 open Steve");
        assertNotPrinted(out, "console ticket");
    }

    // ---------------------------------------------------------------- rules and error paths

    @Test
    void openRefusesMissingShortTooManyAndDuplicateMessages() throws Exception {
        // A player may hold at most two open tickets, each with at least three words.
        steveAndAlexWithTicket("ticket.max", 2, "ticket.minimum_words", 3);
        assertPrinted(run("as Steve ticket open"), text("missing_message"));
        assertPrinted(run("as Steve ticket open two words"), "at least 3 words");
        // The duplicate check ignores case; this text matches Steve's open ticket #1.
        assertPrinted(run("as Steve ticket open THE LAVA burns my house"), text("ticket_duplicate"));
        // Closing and reopening leaves #1 open, so the next ticket reaches the limit of two.
        run("as Alex ticket close 1", "as Alex ticket reopen 1");
        line(run("as Steve ticket open three words here"), "Steve", text("ticket_submitted"));
        assertPrinted(run("as Steve ticket open another fresh problem"), "You already have 2 open tickets");
        // Once #1 is closed, it counts neither toward the limit nor as a duplicate, so the same
        // text is accepted as #3.
        run("as Alex ticket close 1");
        line(run("as Steve ticket open The lava burns my house"), "Steve", "#3");
        // Console tickets obey neither the limit nor the duplicate check: the repeated text is
        // stored as #5.
        line(run("ticket open lots of console tickets", "ticket open lots of console tickets"), "", "#5");
        // Refused attempts use no id, so exactly ids 1 to 5 exist.
        assertEquals(5, data().getConfigurationSection("tickets").getKeys(false).size());
    }

    @Test
    void readRulesForPlayersStaffAndReporter() throws Exception {
        steveAndAlexWithTicket();
        // Bob, not staff, owns #2 and the console owns #3.
        run("join Bob", "as Bob ticket open Bob has a problem too", "ticket open The console saw lag");
        assertPrinted(run("as Steve ticket read"), text("no_permission"));
        assertPrinted(run("as Steve ticket read 2"), text("no_permission"));
        assertPrinted(run("as Steve ticket read 3"), text("no_permission"));
        // An unknown id, a non-number and a number past the int range all give invalid_id rather
        // than an error.
        assertPrinted(run("as Steve ticket read 9"), text("invalid_id"));
        assertPrinted(run("as Steve ticket read x"), text("invalid_id"));
        assertPrinted(run("as Steve ticket read 99999999999"), text("invalid_id"));
        line(run("ticket read 2"), "", "Message: Bob has a problem too");

        // After closing with a reason the state is REPORT. A staff read leaves it so, but the
        // reporter's read turns it to CLOSED, which still holds after the restart.
        run("as Alex ticket close 1 Done");
        line(run("as Alex ticket read 1"), "Alex", "Ticket #1 by Steve - report");
        assertEquals("REPORT", data().getString("tickets.1.state"));
        line(run("as Steve /shadowreports:ticket read 1"), "Steve", "Ticket #1 - closed");
        assertEquals("CLOSED", data().getString("tickets.1.state"));
        restart();
        run("join Alex op");
        line(run("as Alex ticket read 1"), "Alex", "Ticket #1 by Steve - closed");

        // With every ticket closed, reading without an id reports that none are open.
        run("as Alex ticket close 2", "as Alex ticket close 3");
        assertPrinted(run("as Alex ticket read"), text("no_open_tickets"));
    }

    @Test
    void commentNoteCloseAndReopenCheckIdsStateAndText() throws Exception {
        steveAndAlexWithTicket();
        // The same permission, missing-id and invalid-id checks apply to all four subcommands; id
        // 7 does not exist.
        for (String subcommand : new String[] { "comment", "note", "close", "reopen" }) {
            assertPrinted(run("as Steve ticket " + subcommand + " 1 hi"), text("no_permission"));
            assertPrinted(run("as Alex ticket " + subcommand), text("missing_id"));
            assertPrinted(run("as Alex ticket " + subcommand + " one hi"), text("invalid_id"));
            assertPrinted(run("as Alex ticket " + subcommand + " 7 hi"), text("invalid_id"));
        }
        assertPrinted(run("as Alex ticket comment 1"), text("missing_comment"));
        assertPrinted(run("as Alex ticket note 1"), text("missing_note"));
        // Reopening a ticket that is already open is refused as an invalid ticket.
        assertPrinted(run("as Alex ticket reopen 1"), text("invalid_ticket"));
        run("as Alex ticket close 1");
        // A closed ticket refuses all changes, including deletions.
        for (String subcommand : new String[] { "comment 1 hi", "note 1 hi", "close 1", "deletecomment 1 1", "deletenote 1 1" }) {
            assertPrinted(run("as Alex ticket " + subcommand), text("invalid_ticket"));
        }
        // Neither the reasonless close nor the refused comments stored any comment.
        assertEquals(null, data().getConfigurationSection("tickets.1.comments"));
    }

    @Test
    void deletePermissionAndIdRules() throws Exception {
        steveAndAlexWithTicket();
        run("join Bob shadowreports.staff", "as Bob ticket open Bob staff own ticket", "ticket open The console saw lag");
        // Every ticket gets comment 1 and note 1 from the console.
        for (int id = 1; id <= 3; id++) run("ticket comment " + id + " a comment", "ticket note " + id + " a note");

        assertPrinted(run("as Steve ticket deletecomment 1 1"), text("no_permission"));
        assertPrinted(run("as Steve ticket deletenote 1 1"), text("no_permission"));
        // staff without the admin permissions: comments only on own tickets, notes never on own ones
        assertPrinted(run("as Bob ticket deletecomment 1 1 confirm"), text("no_permission"));
        // Ticket #3 is the console's, so it is not Bob's own.
        assertPrinted(run("as Bob ticket deletecomment 3 1 confirm"), text("no_permission"));
        line(run("as Bob ticket deletecomment 2 1 confirm"), "Bob", text("comment_deleted_user"));
        assertPrinted(run("as Bob ticket deletenote 2 1 confirm"), text("no_permission"));
        // The console's ticket is refused for notes as well, and only Steve's #1 is allowed.
        assertPrinted(run("as Bob ticket deletenote 3 1 confirm"), text("no_permission"));
        line(run("as Bob ticket deletenote 1 1 confirm"), "Bob", text("note_deleted_user"));
        assertEquals(true, data().getBoolean("tickets.2.comments.1.deleted"));
        assertEquals(true, data().getBoolean("tickets.1.notes.1.deleted"));
        assertEquals(false, data().getBoolean("tickets.3.comments.1.deleted"));

        assertPrinted(run("as Alex ticket deletecomment 1"), text("missing_commentid"));
        assertPrinted(run("as Alex ticket deletenote 1"), text("missing_noteid"));
        assertPrinted(run("as Alex ticket deletecomment 1 x"), text("invalid_commentid"));
        assertPrinted(run("as Alex ticket deletecomment 1 5"), text("invalid_commentid"));
        assertPrinted(run("as Alex ticket deletenote 1 5"), text("invalid_noteid"));
        // Note 1 of ticket 1 was already deleted by Bob, so it counts as an invalid id.
        assertPrinted(run("as Alex ticket deletenote 1 1"), text("invalid_noteid"));
        assertPrinted(run("as Alex ticket deletecomment 9 1"), text("invalid_id"));
        // Any last word other than "confirm" only prompts again.
        line(run("as Alex ticket deletecomment 3 1 yes"), "Alex", "[click SUGGEST_COMMAND: /shadowreports:ticket deletecomment 3 1 confirm]");
        assertEquals(false, data().getBoolean("tickets.3.comments.1.deleted"));
    }

    @Test
    void listAndHistoryErrors() throws Exception {
        // A plain start opens no ticket, so the empty cases come first.
        start("ticket.per_page", 2);
        run("join Steve", "join Alex op");
        assertPrinted(run("ticket list"), text("no_tickets"));
        assertPrinted(run("as Steve ticket history"), text("no_player_tickets"));
        run("as Steve ticket open The lava burns my house", "ticket open The console saw lag");
        assertPrinted(run("as Steve ticket list"), text("no_permission"));
        // Two tickets at two per page make one page, so 2 is past the end, as are 0, negative,
        // non-numeric and too-large values.
        for (String page : new String[] { "0", "-1", "2", "x", "99999999999" }) {
            assertPrinted(run("ticket list " + page), text("invalid_page"));
            assertPrinted(run("ticket history Steve " + page), text("invalid_page"));
        }
        // Steve's own history holds one ticket, so there is no page 2.
        assertPrinted(run("as Steve ticket history 2"), text("invalid_page"));
        assertPrinted(run("as Steve ticket history Alex"), text("no_permission"));
        // A non-staff player may not use the name form, even with his own name.
        assertPrinted(run("as Steve ticket history Steve 1"), text("no_permission"));
        assertPrinted(run("as Alex ticket history"), text("no_player_tickets"));
        assertPrinted(run("as Alex ticket history Nobody"), text("unknown_player"));
        assertPrinted(run("as Alex ticket history Nobody 1"), text("unknown_player"));
        // A number alone is read as a page of the sender's own history, which the console does not
        // have.
        assertPrinted(run("ticket history"), text("no_console"));
        assertPrinted(run("ticket history 1"), text("no_console"));
    }
}
