/*
 * Exercises the public ticket API the way another plug-in would, through TicketAPI.getInstance and
 * the server's plugin manager. Recorder, registered under the ShadowReports plug-in, collects
 * every ticket event and can cancel them. Its only method pops exactly one event per check, so a
 * stray or missing event fails the test. API calls are queued onto the main thread by onMain,
 * which waits for idle, drains the output and fails on a logged task exception; stackTraces also
 * captures System.err. Results are checked in the printed lines, in the objects the API holds and
 * in data.yml read back from disk. The last tests cover the update check against a local HTTP
 * server, a separately compiled plug-in jar in an isolated class loader, and bStats.
 */
package org.dradatra.ShadowReports;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;

import javax.tools.ToolProvider;

import com.sun.net.httpserver.HttpServer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.craftbukkit.v1_20_R3.CraftServer;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.dradatra.ShadowReports.API.TicketAPI;
import org.dradatra.ShadowReports.API.Events.*;
import org.dradatra.ShadowReports.Enums.TicketState;
import org.dradatra.ShadowReports.Objects.Comment;
import org.dradatra.ShadowReports.Objects.Ticket;
import org.junit.jupiter.api.Test;

/**
 * TicketAPI and the Ticket*Events as another plug-in uses them, the update check and bStats.
 */
class TicketApiTest extends ServerTestBase {

    /** Records every ticket event, and cancels it while cancel is set. */
    public static class Recorder implements Listener {
        /**
         * Copy-on-write because events are added by handlers on the server's thread while the test
         * thread reads and clears the list.
         */
        final List<TicketEvent> events = new CopyOnWriteArrayList<>();
        /**
         * volatile, so a value set by the test thread is seen by the handlers on the server's
         * thread.
         */
        volatile boolean cancel;

        void on(TicketEvent event) {
            events.add(event);
            // The flag is set both ways on every event, so clearing cancel lets the following
            // events through again.
            event.setCancelled(cancel);
        }

        /**
         * There is one handler per concrete event class, since Bukkit registers a handler by its
         * parameter type. All of them forward to on.
         */
        @EventHandler public void open(TicketOpenEvent e) { on(e); }
        @EventHandler public void read(TicketReadEvent e) { on(e); }
        @EventHandler public void comment(TicketAddCommentEvent e) { on(e); }
        @EventHandler public void note(TicketAddNoteEvent e) { on(e); }
        @EventHandler public void close(TicketCloseEvent e) { on(e); }
        @EventHandler public void reopen(TicketReopenEvent e) { on(e); }
        @EventHandler public void teleport(TicketTeleportEvent e) { on(e); }
        @EventHandler public void deleteComment(TicketDeleteCommentEvent e) { on(e); }
        @EventHandler public void deleteNote(TicketDeleteNoteEvent e) { on(e); }
        @EventHandler public void reload(TicketReloadEvent e) { on(e); }
        @EventHandler public void clearData(TicketClearDataEvent e) { on(e); }

        /** The one event recorded since the last call, of the given type. */
        <T extends TicketEvent> T only(Class<T> type) {
            // Exactly one event is required, so a second event or a missing one fails here, with
            // the full list in the message.
            assertEquals(1, events.size(), () -> "events: " + events);
            // Removing the event leaves the list empty for the next check.
            TicketEvent event = events.remove(0);
            // assertSame on the class pins the exact event class, so even a subclass of type
            // fails.
            assertSame(type, event.getClass());
            return type.cast(event);
        }
    }

    /**
     * Set by startRecording. JUnit creates a new test instance for each test method, so no
     * recorder carries over.
     */
    Recorder recorder;

    static TicketAPI api() { return TicketAPI.getInstance(); }

    static Plugin plugin() { return Bukkit.getPluginManager().getPlugin("ShadowReports"); }

    /** Starts with a recorder registered through the ShadowReports plug-in instance. */
    void startRecording(Object... settings) throws Exception {
        start(settings);
        recorder = new Recorder();
        // The recorder sees only events from here on. Anything fired while the server started is
        // not recorded.
        Bukkit.getPluginManager().registerEvents(recorder, plugin());
    }

    /** Runs the calls on the main thread, as another plug-in's command would; returns what they printed. */
    List<String> onMain(Runnable calls) {
        // runTask queues the calls for the main thread. awaitIdle then waits until they and
        // anything they triggered have run.
        Bukkit.getScheduler().runTask(plugin(), calls);
        server.awaitIdle();
        List<String> out = server.drain();
        // The Bukkit scheduler logs an uncaught task exception with "generated an exception", so
        // any throw escaping the calls fails here.
        assertNotPrinted(out, "generated an exception");
        return out;
    }

    /** What the calls printed to System.err (where printStackTrace goes). */
    String stackTraces(Runnable calls) {
        // The original stream is kept so that the finally block restores it even when an assertion
        // fails.
        PrintStream err = System.err;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setErr(new PrintStream(bytes, true, StandardCharsets.UTF_8));
        try {
            // The calls must print nothing to the server log; only what they wrote to System.err
            // is returned.
            assertEquals(List.of(), onMain(calls));
        } finally {
            System.setErr(err);
        }
        return bytes.toString(StandardCharsets.UTF_8);
    }

    static Player player(String name) { return Bukkit.getPlayer(name); }

    /**
     * Raw text of data.yml, used for byte-for-byte before and after comparisons.
     */
    String dataFile() throws Exception {
        return Files.readString(new File(dataFolder(), "data.yml").toPath());
    }

    // ----------------------------------------------------------------- one test per API call

    @Test
    void openNewTicketFromMessagePlayerAndLocation() throws Exception {
        startRecording();
        run("join Steve");
        // Steve is placed at x 10.7, z -3.2, facing yaw 90 and pitch 0, to check how a player's
        // ticket stores its location.
        run("join Alex op", "move Steve world 10.7 64 -3.2 90 0");
        // Given only a message, the console is the reporter. Alex, an online op, gets the
        // new-ticket notice, and uuid holds the literal Console.
        List<String> out = onMain(() -> api().openNewTicket("The console found lava"));
        assertPrinted(out, "New ticket #1 by");
        assertPrinted(out, "[Alex] [ShadowReports] New ticket #1");
        // The event carries the very Ticket object that the API holds under id 1.
        assertSame(api().getTicket(1), recorder.only(TicketOpenEvent.class).getTicket());
        assertEquals("Console", data().getString("tickets.1.uuid"));

        out = onMain(() -> api().openNewTicket("Steve lost his house", player("Steve")));
        assertPrinted(out, "[Steve] [ShadowReports] Your ticket #2 has been submitted");
        assertSame(player("Steve"), recorder.only(TicketOpenEvent.class).getPlayer());
        assertEquals(player("Steve").getUniqueId().toString(), data().getString("tickets.2.uuid"));
        // z -3.2 is stored as the block coordinate -4, its floor, not -3.
        assertEquals(-4, data().getInt("tickets.2.location.z"));

        // A ticket given only a location has no player, and y 70 is kept.
        out = onMain(() -> api().openNewTicket("A creeper hole", new Location(Bukkit.getWorld("world"), 5, 70, 6)));
        assertPrinted(out, "New ticket #3 by");
        recorder.only(TicketOpenEvent.class);
        assertEquals(70, data().getInt("tickets.3.location.y"));
        // All three tickets are open and listed as ids 1, 2 and 3, in that order.
        assertEquals(List.of(1, 2, 3), api().getOpenTicketIDs());
    }

    @Test
    void commentNoteAndDeleteThem() throws Exception {
        startRecording();
        run("join Alex op");
        run("ticket open The lava at spawn burns");
        // Cleared so that the open event does not count in the single-event checks below.
        recorder.events.clear();
        Ticket ticket = api().getTicket(1);
        // Without a player, the comment is made by the console: the console gets the confirmation,
        // Alex the staff notice, and commenter is stored as Console.
        List<String> out = onMain(() -> api().commentOnTicket(ticket, "Looking at it"));
        assertPrinted(out, "Your comment has been added to ticket #1");
        assertPrinted(out, "[Alex] [ShadowReports] Console commented on ticket #1");
        assertEquals("Looking at it", recorder.only(TicketAddCommentEvent.class).getMessage());
        assertEquals("Console", data().getString("tickets.1.comments.1.commenter"));

        // With Alex as the player, the confirmation goes to Alex, and noter is his name.
        out = onMain(() -> api().noteOnTicket(ticket, "Bob did it", player("Alex")));
        assertPrinted(out, "[Alex] [ShadowReports] Your note has been added to ticket #1");
        assertEquals("Bob did it", recorder.only(TicketAddNoteEvent.class).getMessage());
        assertEquals("Alex", data().getString("tickets.1.notes.1.noter"));

        Comment first = ticket.getComment(1);
        // Deleting keeps the comment's entry and marks it deleted in data.yml. The event carries
        // the same Comment object.
        out = onMain(() -> api().deleteCommentOnTicket(ticket, first, player("Alex")));
        assertPrinted(out, "[Alex] [ShadowReports] The comment has been deleted from ticket #1");
        assertSame(first, recorder.only(TicketDeleteCommentEvent.class).getComment());
        assertTrue(data().getBoolean("tickets.1.comments.1.deleted"));

        out = onMain(() -> api().deleteNoteOnTicket(ticket, ticket.getNote(1)));
        assertPrinted(out, "The note has been deleted from ticket #1");
        recorder.only(TicketDeleteNoteEvent.class);
        assertTrue(data().getBoolean("tickets.1.notes.1.deleted"));
    }

    @Test
    void closeReadAndReopen() throws Exception {
        startRecording();
        run("join Steve");
        run("join Alex op", "as Steve ticket open My house burns down");
        recorder.events.clear();
        Ticket ticket = api().getTicket(1);
        // Closing a ticket whose reporter is online notifies Steve, the console and staff, and
        // sets the state to REPORT, the state listed by getReportTicketIDs.
        List<String> out = onMain(() -> api().closeTicket(ticket));
        assertPrinted(out, "Ticket #1 has been closed.");
        assertPrinted(out, "[Steve] [ShadowReports] Your ticket #1 has been closed.");
        assertPrinted(out, "[Alex] [ShadowReports] Console closed ticket #1");
        // A close without a message carries null, not an empty string.
        assertNull(recorder.only(TicketCloseEvent.class).getMessage());
        assertEquals("REPORT", data().getString("tickets.1.state"));
        assertEquals(List.of(1), api().getReportTicketIDs());

        // The reporter's read moves the state from REPORT to CLOSED. A read by anyone else is
        // checked at the end.
        onMain(() -> api().readTicket(ticket, player("Steve")));
        assertSame(player("Steve"), recorder.only(TicketReadEvent.class).getPlayer());
        assertEquals("CLOSED", data().getString("tickets.1.state"));

        out = onMain(() -> api().reopenTicket(ticket));
        assertPrinted(out, "[Alex] [ShadowReports] Console reopened ticket #1");
        recorder.only(TicketReopenEvent.class);
        assertEquals("OPEN", data().getString("tickets.1.state"));
        assertEquals(List.of(1), api().getOpenTicketIDs());

        // A close message is also stored as the ticket's first comment.
        onMain(() -> api().closeTicket(ticket, "Put out the fire", player("Alex")));
        assertEquals("Put out the fire", recorder.only(TicketCloseEvent.class).getMessage());
        assertEquals("Put out the fire", data().getString("tickets.1.comments.1.message"));
        // Read by another than the reporter (the console): shown, nothing changes.
        assertPrinted(onMain(() -> api().readTicket(ticket)), "My house burns down");
        // The list is empty, so a read by someone other than the reporter fires no TicketReadEvent
        // at all.
        assertEquals(List.of(), recorder.events);
    }

    @Test
    void teleportToTicket() throws Exception {
        startRecording();
        run("join Steve");
        run("join Alex op", "move Steve world 20 64 8", "as Steve ticket open Come and see my farm");
        recorder.events.clear();
        // The third argument true yields an event with isSafeTeleport false, as the tpo command
        // does below. false yields a safe teleport.
        List<String> out = onMain(() -> api().teleportToTicket(api().getTicket(1), player("Alex"), true));
        assertPrinted(out, "[Alex] teleported to");
        assertFalse(recorder.only(TicketTeleportEvent.class).isSafeTeleport());
        // Alex lands in block x 20, where Steve opened the ticket.
        assertEquals(20, player("Alex").getLocation().getBlockX());

        run("move Alex world 0 64 0");
        out = onMain(() -> api().teleportToTicket(api().getTicket(1), player("Alex"), false));
        assertPrinted(out, "[Alex] teleported to");
        assertTrue(recorder.only(TicketTeleportEvent.class).isSafeTeleport());
    }

    @Test
    void synchReloadAndGetters() throws Exception {
        startRecording();
        run("join Steve");
        run("as Steve ticket open My house burns down");
        recorder.events.clear();
        // synchData reloads the tickets, printing the loading and loaded messages, but unlike
        // reloadPlugin it fires no event.
        List<String> out = onMain(() -> api().synchData());
        assertPrinted(out, text("tickets_loading"));
        assertPrinted(out, text("tickets_loaded"));
        assertEquals(List.of(), recorder.events);

        Ticket ticket = api().getTicket(1);
        // getTickets is keyed by ticket id.
        assertEquals(List.of(1), List.copyOf(api().getTickets().keySet()));
        // The ticket's reporter is the same instance the API returns for Steve's UUID.
        assertSame(ticket.getReporter(), api().getReporter(player("Steve").getUniqueId()));
        assertSame(api().getCurrentServer(), api().getServer("server"));

        // A change made to data.yml by hand is read by the reload.
        Files.writeString(new File(dataFolder(), "data.yml").toPath(), dataFile().replace("state: OPEN", "state: CLOSED"));
        // The ticket reference was taken before the reload and now reports CLOSED, so the reload
        // updates the held Ticket object itself.
        out = onMain(() -> api().reloadPlugin());
        assertPrinted(out, text("reload_complete"));
        // A reload started through the API carries no player.
        assertNull(recorder.only(TicketReloadEvent.class).getPlayer());
        assertEquals(TicketState.CLOSED, ticket.getState());
        assertEquals(List.of(), api().getOpenTicketIDs());
    }

    // ------------------------------------------------------------------ events, rules, error paths

    @Test
    void commandsFireTheEventsWithWhatTheyCarry() throws Exception {
        // Each command below fires exactly one event of its own type, checked one at a time.
        startRecording();
        run("join Steve");
        run("join Alex op", "as Steve ticket open My house burns down");
        // only requires a single event since recording began, so the two joins fired no ticket
        // event.
        TicketOpenEvent open = recorder.only(TicketOpenEvent.class);
        assertEquals("My house burns down", open.getMessage());
        assertSame(api().getTicket(1), open.getTicket());
        run("as Alex ticket comment 1 On my way");
        assertEquals("On my way", recorder.only(TicketAddCommentEvent.class).getMessage());
        run("as Alex ticket note 1 Bob did it");
        assertEquals("Bob did it", recorder.only(TicketAddNoteEvent.class).getMessage());
        // "confirm" completes the delete in one command, and the event carries the stored Comment
        // object.
        run("as Alex ticket deletecomment 1 1 confirm");
        assertSame(api().getTicket(1).getComment(1), recorder.only(TicketDeleteCommentEvent.class).getComment());
        run("as Alex ticket deletenote 1 1 confirm");
        assertSame(player("Alex"), recorder.only(TicketDeleteNoteEvent.class).getPlayer());
        run("as Alex ticket tpo 1");
        assertFalse(recorder.only(TicketTeleportEvent.class).isSafeTeleport());
        run("as Alex ticket close 1 Fixed");
        assertEquals("Fixed", recorder.only(TicketCloseEvent.class).getMessage());
        run("as Steve ticket read 1");
        assertSame(player("Steve"), recorder.only(TicketReadEvent.class).getPlayer());
        // Commands run from the console fire events with a null player.
        run("ticket reopen 1");
        assertNull(recorder.only(TicketReopenEvent.class).getPlayer());
        run("as Alex ticket reload");
        assertSame(player("Alex"), recorder.only(TicketReloadEvent.class).getPlayer());
        // cleardata concerns no single ticket, so the event's ticket is null.
        run("ticket cleardata confirm");
        assertNull(recorder.only(TicketClearDataEvent.class).getTicket());
    }

    @Test
    void aCancelledEventStopsTheChange() throws Exception {
        startRecording();
        run("join Steve");
        // A comment and a note exist before cancelling, so that the deletes below have something
        // to act on.
        run("join Alex op", "as Steve ticket open My house burns down", "as Alex ticket comment 1 On my way", "as Alex ticket note 1 Bob did it");
        recorder.events.clear();
        // From here every event is cancelled. The API calls, then the same actions as commands,
        // must each fire their event and change nothing.
        recorder.cancel = true;
        Ticket ticket = api().getTicket(1);
        String before = dataFile();
        // Cancelled calls print nothing at all, not even their confirmations.
        assertEquals(List.of(), onMain(() -> {
            api().openNewTicket("The console found lava"); api().openNewTicket("Alex found lava too", player("Alex"));
            api().commentOnTicket(ticket, "Again"); api().noteOnTicket(ticket, "Again");
            api().deleteCommentOnTicket(ticket, ticket.getComment(1)); api().deleteNoteOnTicket(ticket, ticket.getNote(1));
            api().teleportToTicket(ticket, player("Alex"), true); api().closeTicket(ticket, "Fixed"); api().reloadPlugin();
        }));
        // Nine calls, nine events: each call fired its own event once.
        assertEquals(9, recorder.events.size());
        recorder.events.clear();
        // The same nine actions as commands, with cleardata run from the console.
        assertEquals(List.of(), run("as Steve ticket open Another thing broke", "as Alex ticket comment 1 Again", "as Alex ticket note 1 Again",
                "as Alex ticket deletecomment 1 1 confirm", "as Alex ticket deletenote 1 1 confirm", "as Alex ticket tp 1",
                "as Alex ticket close 1", "as Alex ticket reload", "ticket cleardata confirm"));
        assertEquals(9, recorder.events.size());
        // data.yml is byte-identical, and the objects agree: one ticket, one reporter, one
        // comment, nothing deleted, Alex still at x 0.
        assertEquals(before, dataFile());
        assertEquals(List.of(1, 1, 1), List.of(api().getTickets().size(), api().getReporters().size(), ticket.getComments().size()));
        assertFalse(ticket.getComment(1).isDeleted() || ticket.getNote(1).isDeleted());
        assertEquals(0, player("Alex").getLocation().getBlockX());

        // The reporter's read and a reopen, cancelled, leave the ticket as it was.
        recorder.cancel = false;
        // With cancelling off, the ticket is closed, which puts it in REPORT, the state a
        // reporter's read would change.
        run("ticket close 1");
        recorder.events.clear();
        recorder.cancel = true;
        before = dataFile();
        // Two commands and the two API calls below make the four events.
        assertEquals(List.of(), run("as Steve ticket read 1", "ticket reopen 1"));
        assertEquals(List.of(), onMain(() -> {
            api().readTicket(ticket, player("Steve")); api().reopenTicket(ticket);
        }));
        assertEquals(4, recorder.events.size());
        assertEquals(before, dataFile());
        // Still REPORT: the cancelled read did not mark it CLOSED, and the cancelled reopen did
        // not open it.
        assertEquals(TicketState.REPORT, ticket.getState());
    }

    @Test
    void badArgumentsPrintTheirStackTraceAndChangeNothing() throws Exception {
        startRecording();
        run("join Alex op");
        // Two tickets, each with one comment and one note, so that a comment or note of one ticket
        // can be passed with the other.
        run("ticket open The lava at spawn burns", "ticket comment 1 Seen it", "ticket note 1 Seen it",
                "ticket open A second ticket here", "ticket comment 2 Seen it", "ticket note 2 Seen it");
        recorder.events.clear();
        Ticket first = api().getTicket(1);
        Ticket second = api().getTicket(2);
        // notHeld has id 1 and copies ticket 1's data but is a separate object, so the API must
        // reject a ticket it does not hold even when the id matches.
        Ticket notHeld = new Ticket(1, null, api().getCurrentServer(), new Date(), first.getLocation(), "world", TicketState.OPEN,
                first.getMessage(), new HashMap<>(first.getComments()), new HashMap<>(first.getNotes()));
        Player alex = player("Alex");
        String before = dataFile();
        // Twenty-six bad calls: null tickets, tickets not held, null players or messages, an empty
        // message, and comments or notes of the other ticket.
        String traces = stackTraces(() -> {
            api().readTicket(null, alex); api().readTicket(notHeld); api().commentOnTicket(null, "x");
            api().commentOnTicket(notHeld, "x"); api().commentOnTicket(first, null, alex); api().noteOnTicket(null, "x");
            api().noteOnTicket(notHeld, "x"); api().noteOnTicket(first, null); api().closeTicket(null);
            api().closeTicket(notHeld, "x", alex); api().reopenTicket(null); api().reopenTicket(notHeld);
            api().teleportToTicket(null, alex, true); api().teleportToTicket(notHeld, alex, true);
            api().teleportToTicket(first, null, true); api().teleportToTicket(first, alex, null); api().openNewTicket(null);
            api().openNewTicket("", alex); api().deleteCommentOnTicket(null, first.getComment(1));
            api().deleteCommentOnTicket(notHeld, first.getComment(1)); api().deleteCommentOnTicket(first, null);
            api().deleteCommentOnTicket(first, second.getComment(1), alex); api().deleteNoteOnTicket(null, first.getNote(1));
            api().deleteNoteOnTicket(notHeld, first.getNote(1)); api().deleteNoteOnTicket(first, null);
            api().deleteNoteOnTicket(first, second.getNote(1), alex);
        });
        // 26 matching exception lines, one per call, show that every call ran and printed its
        // trace rather than one throw ending the task.
        assertEquals(26, traces.lines().filter(l -> l.matches("java\\.lang\\.(NullPointer|IllegalArgument)Exception: .*")).count(), traces);
        // At least one trace carries this message about a comment that the ticket does not hold.
        assertTrue(traces.contains("Ticket does not contain the given comment!"), traces);
        assertEquals(List.of(), recorder.events);
        assertEquals(before, dataFile());
        assertFalse(first.getComment(1).isDeleted() || second.getNote(1).isDeleted());
        // Alex's x + z is still 0, so no teleport moved him.
        assertEquals(0, alex.getLocation().getBlockX() + alex.getLocation().getBlockZ());
    }

    @Test
    void nothingChangesWhileThePluginIsNotReady() throws Exception {
        // A data.yml in the old layout (tickets without reporters) leaves the plug-in waiting for an upgrade.
        dataFolder().mkdirs();
        Files.writeString(new File(dataFolder(), "data.yml").toPath(), "tickets:\n  '1':\n    message: Old ticket\n");
        startRecording();
        run("join Alex op");
        // While the plug-in waits for the upgrade, a command gets the outdated-data message
        // instead of opening a ticket.
        assertPrinted(run("ticket open The lava at spawn burns"), text("data_outdated_staff"));
        String before = dataFile();
        Ticket ticket = new Ticket(1, null, api().getCurrentServer(), new Date(), new Location(Bukkit.getWorld("world"), 0, 64, 0), "world",
                TicketState.OPEN, "Old ticket", new HashMap<>(), new HashMap<>());
        // Even calls with null or empty arguments print no stack trace here, so the not-ready
        // state stops them before their arguments are checked.
        assertEquals("", stackTraces(() -> {
            api().openNewTicket("The console found lava"); api().openNewTicket("", player("Alex"));
            api().commentOnTicket(ticket, "x"); api().closeTicket(ticket); api().teleportToTicket(ticket, player("Alex"), true);
            api().deleteNoteOnTicket(null, null); api().synchData();
        }));
        assertEquals(List.of(), recorder.events);
        assertEquals(before, dataFile());
        // No tickets are held in that state, not even the old one from data.yml.
        assertEquals(List.of(), api().getTicketIDs());
    }

    // ------------------------------------------------------------------ update check and bStats

    @Test
    void updateCheckTellsConsoleAndStaffOfAnotherVersion() throws Exception {
        // Port 0 lets the system pick a free port, which getAddress reads back.
        HttpServer spigot = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A one-element array, so that the handler lambda sees the version changed later in the
        // test.
        String[] published = {"2.0.0"};
        List<String> asked = new CopyOnWriteArrayList<>();
        spigot.createContext("/", exchange -> {
            asked.add(exchange.getRequestURI().toString());
            // The body carries a second line, which must not keep the first line from being read
            // as the version.
            byte[] body = (published[0] + "\nignored\n").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        spigot.start();
        // The old property value is kept for the finally block. The URL ends in "resource=", and
        // the request below shows the plug-in appending its resource id.
        String property = System.getProperty("shadowreports.updateUrl");
        System.setProperty("shadowreports.updateUrl", "http://127.0.0.1:" + spigot.getAddress().getPort() + "/legacy?resource=");
        String outdated = text("version_outdated");
        try {
            assertPrinted(start(), outdated);
            // Exactly one request, made at start, with the id appended.
            assertEquals(List.of("/legacy?resource=108112"), asked);
            List<String> out = run("join Steve");
            out.addAll(run("join Alex op"));
            // On join only staff hear of the other version: Alex, an op, does, and Steve does not.
            assertPrinted(out, "[Alex] " + outdated);
            assertNotPrinted(out, "[Steve] " + outdated);

            // 1.0.0 matches the running plug-in's version, so no outdated notice may appear after
            // the restart.
            published[0] = "1.0.0";
            out = restart();
            out.addAll(run("join Alex op"));
            assertEquals(4, asked.size());
            assertNotPrinted(out, outdated);
            assertNotPrinted(out, "Unable to check for updates");

            // Nothing answers on that port any more: the check is only logged.
            spigot.stop(0);
            out = restart();
            // A failed request is only logged at INFO level, and no outdated notice is printed.
            assertPrinted(out, "[ShadowReports] INFO: Unable to check for updates");
            assertNotPrinted(out, outdated);
        } finally {
            spigot.stop(0);
            System.setProperty("shadowreports.updateUrl", property);
        }
        // After the restarts and the failed check, the plug-in still opens tickets.
        assertPrinted(run("ticket open The lava at spawn burns"), "New ticket #1");
    }

    /** Another plug-in as its author writes it: a command that calls TicketAPI, a listener that cancels opens. */
    private static final String API_TRY = """
            package apitry;
            public class ApiTry extends org.bukkit.plugin.java.JavaPlugin implements org.bukkit.event.Listener {
                @Override
                public void onEnable() {
                    getServer().getPluginManager().registerEvents(this, this);
                    getCommand("apitry").setExecutor((sender, command, label, args) -> {
                        org.dradatra.ShadowReports.API.TicketAPI.getInstance().openNewTicket(String.join(" ", args));
                        return true;
                    });
                }
                @org.bukkit.event.EventHandler
                public void on(org.dradatra.ShadowReports.API.Events.TicketOpenEvent e) {
                    e.setCancelled(e.getMessage().contains("http"));
                }
            }
            """;

    @Test
    @SuppressWarnings("unchecked")
    void anotherPluginJarUsesTheApiAndItsEvents() throws Exception {
        // Both plug-ins as jars in plugins/, on a server whose class path holds neither of them.
        Path classes = Path.of(Main.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        // The source goes in apitry/apitry, so that the outer apitry directory becomes the jar
        // root, holding package apitry and plugin.yml.
        Path apiTry = Files.createDirectories(folder.resolve("apitry/apitry"));
        Files.writeString(apiTry.resolve("ApiTry.java"), API_TRY);
        // softdepend makes ShadowReports load before ApiTry when it is present, which the
        // enable-order check below relies on.
        Files.writeString(apiTry.resolveSibling("plugin.yml"), "name: ApiTry\nmain: apitry.ApiTry\nversion: '1.0'\nsoftdepend: [ShadowReports]\ncommands:\n  apitry: {}\n");
        // Compiled against the test class path, which holds the Bukkit API and ShadowReports'
        // classes. javac writes ApiTry.class next to its source, and 0 means success.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", System.getProperty("java.class.path"), apiTry.resolve("ApiTry.java").toString()));
        jar(apiTry.getParent(), folder.resolve("plugins/ApiTry-1.0.jar"));
        // The directory holding Main's classes becomes the ShadowReports jar.
        jar(classes, folder.resolve("plugins/ShadowReports-1.0.0.jar"));
        List<URL> serverPath = new ArrayList<>();
        // Entries under the parent of that classes directory are left out, so the isolated server
        // can reach ShadowReports only through its jar.
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            if (!Path.of(entry).startsWith(classes.getParent())) serverPath.add(Path.of(entry).toUri().toURL());
        }
        List<String> out = new ArrayList<>();
        // With the platform class loader as parent, the test's own class path is kept out, so
        // classes come only from serverPath.
        try (URLClassLoader loader = new URLClassLoader(serverPath.toArray(URL[]::new), ClassLoader.getPlatformClassLoader())) {
            Class<?> type = loader.loadClass(CraftServer.class.getName());
            // Reflection is needed because the CraftServer loaded here is a different Class from
            // the one the test code sees.
            Method run = type.getMethod("run", String.class), awaitIdle = type.getMethod("awaitIdle"), drain = type.getMethod("drain");
            // Started on the same temporary folder, so data() can read this server's data.yml
            // afterwards.
            Object isolated = type.getMethod("start", File.class, boolean.class).invoke(null, folder.toFile(), false);
            try {
                // awaitIdle before each line lets the previous line finish. The second open
                // contains "http" and is cancelled by ApiTry's listener.
                for (String line : List.of("apitry Console saw lava at the spawn area", "ticket open Look at http example com please", "ticket list")) {
                    awaitIdle.invoke(isolated);
                    run.invoke(isolated, line);
                }
                awaitIdle.invoke(isolated);
            } finally {
                // In the finally block, so the isolated server is stopped and its output drained
                // even when a line fails.
                run.invoke(isolated, "stop");
                out.addAll((List<String>) drain.invoke(isolated));
            }
        }
        assertNotPrinted(out, "SEVERE");
        // ShadowReports is enabled before ApiTry.
        assertTrue(out.indexOf("[ShadowReports] INFO: Enabling ShadowReports v1.0.0") < out.indexOf("[ApiTry] INFO: Enabling ApiTry v1.0"), out::toString);
        // ApiTry's command opened ticket 1 through TicketAPI with the console as reporter.
        assertPrinted(out, "#1 open Console - Console saw lava at the spawn area");
        // Only ticket 1 was stored: the ticket containing "http" was cancelled.
        assertEquals(Set.of("1"), data().getConfigurationSection("tickets").getKeys(false));
    }

    /** Writes the files under dir into a jar. */
    private static void jar(Path dir, Path jar) throws Exception {
        Files.createDirectories(jar.getParent());
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar)); Stream<Path> files = Files.walk(dir)) {
            // The stream's iterator is turned into an Iterable so that a for loop can use
            // readAllBytes, whose checked IOException a lambda could not throw.
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                // Entry names use "/" whatever the platform's separator is.
                out.putNextEntry(new JarEntry(dir.relativize(file).toString().replace(File.separatorChar, '/')));
                out.write(Files.readAllBytes(file));
            }
        }
    }

    @Test
    void bStatsDisturbsNeitherStartCommandsNorStop() throws Exception {
        List<String> out = start();
        // bStats' shared config must hold enabled: false after the start. A missing key would
        // default to true and fail.
        assertFalse(YamlConfiguration.loadConfiguration(folder.resolve("plugins/bStats/config.yml").toFile()).getBoolean("enabled", true));
        out.addAll(run("join Steve"));
        out.addAll(run("as Steve ticket open The lava at spawn burns", "ticket list"));
        // The server is stopped inside the test so that its shutdown output can be drained and
        // checked along with the rest.
        server.stop();
        out.addAll(server.drain());
        assertPrinted(out, "[Steve] [ShadowReports] Your ticket #1 has been submitted");
        assertPrinted(out, "[Server] Stopped");
        assertNotPrinted(out, "SEVERE");
        assertNotPrinted(out, "WARNING");
        assertNotPrinted(out, "Exception");
    }
}
