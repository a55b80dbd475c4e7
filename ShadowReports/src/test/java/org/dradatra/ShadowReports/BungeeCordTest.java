/*
 * Drives a test server through text lines with BungeeCord enabled and checks the plug-in messages
 * against the output. start boots the server with config pairs, run feeds lines such as join,
 * quit, "as <player> <command>", console commands and "bungee <player> <sub-channel> <text>",
 * which delivers an incoming message. In the output, "[BungeeCord] " lines are messages sent out,
 * "[BungeeCord] to " lines go with delivered bungee lines, and "[Name] " lines are chat shown to
 * that player. Timing is measured in reminder-task runs, counted through Alex's reminder lines by
 * runs and runsBetween.
 */
package org.dradatra.ShadowReports;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.md_5.bungee.api.ChatColor;

import org.bukkit.Bukkit;
import org.dradatra.ShadowReports.Enums.TicketState;
import org.dradatra.ShadowReports.Managers.PluginManager;
import org.dradatra.ShadowReports.Objects.Comment;
import org.dradatra.ShadowReports.Objects.Ticket;
import org.junit.jupiter.api.Test;

/** BungeeCord plugin messages on data.yml: what goes out, what comes in, and the rules around them. */
class BungeeCordTest extends ServerTestBase {

    /**
     * The reminder text that reminder looks for; each run of the reminder task shows it to Alex,
     * which is what makes runs countable.
     */
    private static final String REMINDER = text("ticket_reminder");

    /**
     * Each sub-channel name ends in the ticket id, as in ShadowReportsNew1 and ShadowReportsMsg1;
     * only cleardata uses ShadowReportsReload without an id.
     */
    @Test
    void sendsEveryChangeWithTheTicketId() throws Exception {
        start("bungeecord.enabled", true);
        run("join Steve", "join Alex op");
        // line, what the carrier sends, the message key of the forwarded text
        String[][] steps = {
                {"as Steve ticket open The lava at spawn burns my house", "Steve: Forward ONLINE ShadowReportsNew1 \"", "new_ticket"},
                {"as Alex ticket comment 1 Looking at it", "Alex: Forward ONLINE ShadowReportsMsg1 \"", "ticket_commented"},
                {"ticket note 1 Lava from the volcano", ": Forward ONLINE ShadowReportsMsg1 \"", "ticket_noted"},
                {"as Alex ticket deletecomment 1 1 confirm", "Alex: Forward ONLINE ShadowReportsMsg1 \"", "comment_deleted"},
                {"as Alex ticket deletenote 1 1 confirm", "Alex: Forward ONLINE ShadowReportsMsg1 \"", "note_deleted"},
                {"as Alex ticket close 1 Fixed it", "Alex: Forward ONLINE ShadowReportsMsg1 \"", "ticket_closed"},
                {"as Alex ticket reopen 1", "Alex: Forward ONLINE ShadowReportsMsg1 \"", "ticket_reopened"},
                {"quit Steve", null, null},
                {"ticket close 1 Done", "Alex: Forward ONLINE ShadowReportsMsg1 \"", "ticket_closed"},
                {"join Steve", null, null},
                {"as Steve ticket read 1", "Steve: Forward ONLINE ShadowReportsInfo1 \"info\"", ""},
                {"ticket cleardata confirm", ": Forward ONLINE ShadowReportsReload \"", "clear_data"}};
        // Steps with a null carrier only change who is online and are not checked.
        for (String[] step : steps) {
            List<String> sent = sent(run(step[0]));
            if (step[1] == null) continue;
            // An empty key makes text "", which every line contains, so for the read step only the
            // prefix with "info" is checked.
            String text = step[2].isEmpty() ? "" : text(step[2]);
            assertTrue(sent.stream().anyMatch(l -> l.contains(step[1]) && l.contains(text)), () -> step[0] + " sent " + sent);
        }
    }

    /**
     * The reporter gets a ForwardToPlayer message only when he is not on this server; while Steve
     * is online, closing ticket 1 sends just the Msg forward.
     */
    @Test
    void closeForwardsToAnAbsentReporterOnly() throws Exception {
        start("bungeecord.enabled", true);
        run("join Steve", "join Alex op");
        run("as Steve ticket open The lava at spawn burns my house", "as Steve ticket open The shop sign on the market is wrong");
        List<String> sent = sent(run("as Alex ticket close 1"));
        assertEquals(List.of("Alex: Forward ONLINE ShadowReportsMsg1 \"[ShadowReports] Alex closed ticket #1.\""), sent);
        run("quit Steve");
        sent = sent(run("as Alex ticket close 2"));
        // Steve has quit, so closing ticket 2 sends two messages: the Msg forward first and then
        // the ForwardToPlayer to Steve.
        assertEquals(2, sent.size());
        assertTrue(sent.get(1).startsWith("Alex: ForwardToPlayer Steve ShadowReportsReport2 \"") && sent.get(1).contains(text("ticket_closed_while_online")), sent::toString);

        // nobody online: console actions have no player to carry a message
        run("quit Alex");
        // With no player online there is nothing to carry a message, so the console still sees the
        // user texts but sent stays empty.
        List<String> out = run("ticket reopen 2", "ticket comment 2 Again", "ticket close 2 Done", "ticket open Console saw lava at spawn", "ticket cleardata confirm");
        assertPrinted(out, text("ticket_closed_user"));
        assertPrinted(out, text("clear_data_user"));
        assertEquals(List.of(), sent(out));
    }

    /**
     * Each incoming sub-channel is checked in turn; remind_delay 1 and report_delay 1 make
     * reminders show on every run of the reminder task.
     */
    @Test
    void handlesEveryIncomingMessage() throws Exception {
        start("bungeecord.enabled", true, "ticket.remind_delay", 1, "ticket.report_delay", 1);
        run("join Steve", "join Alex op", "join Bob op");
        run("as Steve ticket open The lava at spawn burns my house", "as Bob ticket open The shop sign on the market is wrong");
        PluginManager pm = pluginManager();

        // Info: another server commented in the shared storage; the ticket is reloaded, nothing shown
        pm.dataManager.addComment(1, new Comment(1, "Eve", "Seen from the lobby", false));
        // The comment was written straight into storage, so before any Info message the cached
        // ticket does not show it.
        assertNotPrinted(run("as Alex ticket read 1"), "Seen from the lobby");
        List<String> out = run("bungee Alex ShadowReportsInfo1 info", "as Alex ticket read 1");
        assertPrinted(out, "Eve: Seen from the lobby");
        assertNotPrinted(out, "] info");

        // Msg: reloaded and the text shown to staff only
        pm.dataManager.addComment(1, new Comment(2, "Eve", "Still burning", false));
        // Alex and Bob are ops and see the Msg text, Steve is not and must not.
        out = run("bungee Alex ShadowReportsMsg1 Eve commented on ticket #1.", "as Alex ticket read 1");
        assertPrinted(out, "[Alex] Eve commented on ticket #1.");
        assertPrinted(out, "[Bob] Eve commented on ticket #1.");
        assertNotPrinted(out, "[Steve] Eve commented");
        assertPrinted(out, "Eve: Still burning");
        // reloading a ticket twice lists it once
        assertEquals(1, run("as Alex ticket read").stream().filter(l -> l.contains("burns my house")).count());

        // Reload: everything reloaded and the text shown to staff
        pm.dataManager.addComment(2, new Comment(1, "Eve", "Sign replaced", false));
        // Ticket 2 was not named in the message, yet its new comment appears, so Reload rebuilds
        // all tickets rather than one.
        out = run("bungee Alex ShadowReportsReload All tickets reloaded.");
        assertPrinted(out, "[Bob] All tickets reloaded.");
        assertNotPrinted(out, "[Steve] All tickets");
        assertPrinted(run("as Alex ticket read 2"), "Eve: Sign replaced");

        // New: staff get the clickable new-ticket notice
        out = run("bungee Alex ShadowReportsNew2 New ticket #2 by Bob");
        // The New text is shown with a click action running the read command and a hover hint, to
        // staff only.
        assertPrinted(out, "[Alex] New ticket #2 by Bob [click RUN_COMMAND: /shadowreports:ticket read 2] [hover: Click to read ticket #2]");
        assertNotPrinted(out, "[Steve] New ticket");

        // Report: another server closed ticket 1; Steve gets the clickable notice, and the next
        // reminder of it (report_delay 1: every run) is skipped
        Ticket ticket = pm.dataManager.getTicket(1);
        ticket.setState(TicketState.REPORT);
        pm.dataManager.updateTicket(ticket);
        // runs(2, ...) waits for two reminder lines after the delivered message; runsBetween then
        // expects both to pass before the first ticket_closed_while_online line, which with
        // report_delay 1 would otherwise show on the first run.
        out = runs(2, "bungee Steve ShadowReportsReport1 Your ticket #1 was closed elsewhere");
        assertPrinted(out, "[Steve] Your ticket #1 was closed elsewhere [click RUN_COMMAND: /shadowreports:ticket read 1]");
        assertNotPrinted(out, "[Alex] Your ticket #1");
        assertEquals(2, runsBetween(out, "ShadowReportsReport1", text("ticket_closed_while_online")));

        // tp/tpo: queued, run as that player on the reminder task's second run
        out = runs(2, "bungee Alex ShadowReportstp2 Bob");
        // Exactly one reminder line lies between the delivered tp message and Bob's teleport line.
        assertEquals(1, runsBetween(out, "ShadowReportstp2 \"Bob\"", "[Bob] teleported to"));
        out = runs(2, "bungee Alex ShadowReportstpo1 Alex");
        assertEquals(1, runsBetween(out, "ShadowReportstpo1 \"Alex\"", "[Alex] teleported to"));
    }

    /**
     * Unknown ids must fail quietly and a clear from another server must empty this cache.
     */
    @Test
    void ignoresUnknownIdsAndLetsGoOfDataClearedElsewhere() throws Exception {
        start("bungeecord.enabled", true);
        run("join Steve", "join Alex op");
        run("as Steve ticket open The lava at spawn burns my house");
        // ids that this storage does not hold: nothing thrown, the next message still works
        List<String> out = run("bungee Alex ShadowReportsNew99 New ticket #99 by Nobody", "bungee Alex ShadowReportsInfo99 info",
                "bungee Alex ShadowReportsMsg99 Eve commented on ticket #99.", "bungee Alex ShadowReportsReport99 Your ticket #99 was closed",
                "bungee Alex ShadowReportsNew1 New ticket #1 by Steve");
        // Once the delivery lines are filtered out, only the New1 notice is left, so none of the
        // messages for id 99 showed anything.
        assertEquals(List.of("[Alex] New ticket #1 by Steve [click RUN_COMMAND: /shadowreports:ticket read 1] [hover: Click to read ticket #1]"),
                out.stream().filter(l -> !l.startsWith("[BungeeCord] to ")).toList());

        // another server cleared the shared storage and says so on the reload sub-channel
        pluginManager().dataManager.deleteData();
        // deleteData emptied storage directly; the Reload message alone must then make ticket list
        // print no_tickets.
        out = run("bungee Alex ShadowReportsReload " + text("clear_data"), "ticket list");
        assertPrinted(out, "[Alex] " + text("clear_data"));
        assertPrinted(out, text("no_tickets"));
        run("as Steve ticket open The shop sign on the market is wrong");
        // The ticket opened after the clear is listed once as #1, so no cached ticket 1 from
        // before the clear is listed beside it.
        assertEquals(1, run("ticket list").stream().filter(l -> l.startsWith("#1 ")).count());
    }

    /**
     * A teleport for a player who never joins and a player asking twice must not stop the reminder
     * task; runs fails if three reminder runs do not arrive in time.
     */
    @Test
    void queuedTeleportsKeepTheReminderTaskRunning() throws Exception {
        start("bungeecord.enabled", true, "ticket.remind_delay", 1);
        run("join Alex op");
        run("as Alex ticket open The lava at spawn burns my house");
        // a player who never arrives, and a player asking twice
        List<String> out = runs(3, "bungee Alex ShadowReportstp1 Nobody", "bungee Alex ShadowReportstp1 Alex", "bungee Alex ShadowReportstpo1 Alex");
        assertPrinted(out, "[Alex] teleported to");
        assertTrue(out.stream().noneMatch(l -> l.toLowerCase().contains("exception")), out::toString);
    }

    @Test
    void ignoresMessagesWhileNotReady() throws Exception {
        dataFolder().mkdirs();
        // A data.yml in the old layout, tickets keyed by id with a message, makes the data
        // outdated, so the plug-in is never ready.
        Files.writeString(new File(dataFolder(), "data.yml").toPath(), "tickets:\n  '1':\n    message: An old ticket\n");
        start("bungeecord.enabled", true);
        // None of the three incoming messages may show anything or start a reload while the data
        // is outdated.
        List<String> out = run("join Alex op", "bungee Alex ShadowReportsMsg1 Eve commented on ticket #1.",
                "bungee Alex ShadowReportsReload All tickets reloaded.", "bungee Alex ShadowReportsNew1 New ticket #1 by Eve");
        assertPrinted(out, text("data_outdated"));
        assertNotPrinted(out, "[Alex] Eve commented");
        assertNotPrinted(out, "[Alex] All tickets reloaded");
        assertNotPrinted(out, "[Alex] New ticket");
        assertNotPrinted(out, "Loading tickets");
    }

    @Test
    void namesThisServerAndKeepsTheServerOfATicket() throws Exception {
        start("bungeecord.enabled", true, "bungeecord.servername", "survival", "bungeecord.uniquename", "Survival");
        run("join Steve");
        run("as Steve ticket open The lava at spawn burns my house");
        // The uniquename is stored as the server's display value under its bungee name, and the
        // ticket records the bungee name.
        assertEquals("Survival", data().getString("servers.survival.server"));
        assertEquals("survival", data().getString("tickets.1.bungee"));

        // a new unique name renames the stored server
        start("bungeecord.enabled", true, "bungeecord.servername", "survival", "bungeecord.uniquename", "Survival Hill");
        // After the restart there is still one stored server key, survival, now with the new
        // unique name, so a renamed server is updated rather than added twice.
        assertEquals(Set.of("survival"), data().getConfigurationSection("servers").getKeys(false));
        assertEquals("Survival Hill", data().getString("servers.survival.server"));

        // another server: ticket 1 stays on survival, so tp/tpo go there through BungeeCord
        start("bungeecord.enabled", true, "bungeecord.teleport", true, "bungeecord.servername", "lobby", "bungeecord.uniquename", "Lobby");
        run("join Steve", "join Alex op");
        run("as Steve ticket open The shop sign on the market is wrong");
        // Opening ticket 2 on lobby leaves ticket 1 on survival, since the ticket keeps the server
        // it was opened on.
        assertEquals("survival", data().getString("tickets.1.bungee"));
        assertEquals("lobby", data().getString("tickets.2.bungee"));
        assertEquals("Lobby", data().getString("servers.lobby.server"));
        // The stored unique name of ticket 1's server is shown, here the renamed "Survival Hill".
        assertPrinted(run("as Alex ticket read 1"), "Server: Survival Hill");
        // With bungeecord.teleport each of tp and tpo forwards its request to survival and then
        // connects Alex there.
        assertEquals(List.of("Alex: Forward survival ShadowReportstp1 \"Alex\"", "Alex: Connect survival",
                "Alex: Forward survival ShadowReportstpo1 \"Alex\"", "Alex: Connect survival"),
                sent(run("as Alex ticket tp 1", "as Alex ticket tpo 1")));

        // without bungeecord.teleport the player is only told
        start("bungeecord.enabled", true, "bungeecord.servername", "lobby", "bungeecord.uniquename", "Lobby");
        List<String> out = run("join Alex op", "as Alex ticket tp 1");
        // Without bungeecord.teleport only the ticket_on_different_server text is printed and
        // nothing is sent.
        assertPrinted(out, text("ticket_on_different_server"));
        assertEquals(List.of(), sent(out));
    }

    /** The plug-in's manager, to write the shared storage as another server would. */
    private static PluginManager pluginManager() throws Exception {
        // Reads the private pluginManager field of the plug-in registered as ShadowReports by
        // reflection.
        Field field = Main.class.getDeclaredField("pluginManager");
        field.setAccessible(true);
        return (PluginManager) field.get(Bukkit.getPluginManager().getPlugin("ShadowReports"));
    }

    /** The messages sent on the BungeeCord channel, colours stripped. */
    private static List<String> sent(List<String> out) {
        // substring(13) drops the 13 characters of "[BungeeCord] "; delivery lines starting
        // "[BungeeCord] to " are left out.
        return out.stream().filter(l -> l.startsWith("[BungeeCord] ") && !l.startsWith("[BungeeCord] to "))
                .map(l -> ChatColor.stripColor(l.substring(13))).toList();
    }

    /**
     * Only Alex's reminder counts, so reminders shown to other players do not change the run
     * count.
     */
    private static boolean reminder(String line) {
        return line.startsWith("[Alex] ") && line.contains(REMINDER);
    }

    /** Runs the lines, then waits for n runs of the reminder task after them (Alex's reminder shows each). */
    private List<String> runs(int n, String... lines) {
        // Output of the lines is collected first; later ticks are drained and appended to it.
        List<String> out = new ArrayList<>(run(lines));
        for (int ticks = 0; ; ticks++) {
            // Counting starts at the last delivery line, or at 0 when there is none, so reminders
            // before the delivered message do not count.
            int last = 0;
            for (int i = 0; i < out.size(); i++) if (out.get(i).startsWith("[BungeeCord] to ")) last = i;
            if (out.subList(last, out.size()).stream().filter(BungeeCordTest::reminder).count() >= n) return out;
            // The reminder task runs every 20 ticks, so n runs fit in 20 * n ticks plus 40 of
            // slack; for n = 2 the wait gives up after 80 ticks.
            assertTrue(ticks < 20 * n + 40, () -> "the reminder task stopped running: " + out);
            server.waitTicks(1);
            out.addAll(server.drain());
        }
    }

    /** How many reminder-task runs lie between the first line with from and the next line with to. */
    private static long runsBetween(List<String> lines, String from, String to) {
        // a finds the first line with from, which must occur in lines.
        int a = 0;
        while (!lines.get(a).contains(from)) a++;
        // b searches forward from a for the first line with to, stopping at the end.
        int b = a;
        while (b < lines.size() && !lines.get(b).contains(to)) b++;
        assertTrue(b < lines.size(), () -> "no '" + to + "' after '" + from + "' in " + lines);
        // Counts Alex's reminder lines in the half-open range from a up to b.
        return lines.subList(a, b).stream().filter(BungeeCordTest::reminder).count();
    }
}
