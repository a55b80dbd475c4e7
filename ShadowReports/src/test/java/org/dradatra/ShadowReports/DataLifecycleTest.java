/*
 * Runs a test server through the plug-in's ticket commands and checks the printed lines, data.yml
 * and config.yml across reloads and restarts. Each test calls start from ServerTestBase, with
 * optional config key/value pairs, and feeds scripted lines to run such as "join Steve", "as Steve
 * ticket open ..." and "tab Alex ticket ". Between commands the tests edit data.yml or config.yml
 * through YamlConfiguration, then use synch, reload or restart so the plug-in reads the edits.
 * OLD_LAYOUT seeds the outdated data format for the upgrade tests. The count and uuid helpers tie
 * the output lines and stored keys to a player.
 */
package org.dradatra.ShadowReports;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.UUID;

import net.md_5.bungee.api.ChatColor;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

/** synch, reload, cleardata, upgrade, tab completion, join and the reminder task on data.yml. */
class DataLifecycleTest extends ServerTestBase {

    /**
     * The outdated data.yml layout: a location is one semicolon-joined string, and comments and
     * notes are name;message pairs joined by semicolons, where %deleted% before a message marks it
     * deleted. The upgrade test expects this to become z -5, yaw 90, and comment 2 deleted with
     * the message "gone now". Ticket 2 is a console ticket left in REPORT with no reporter behind
     * it.
     */
    static final String OLD_LAYOUT = "tickets:\n"
            + "  '1':\n    uuid: " + uuid("Steve") + "\n    name: Steve\n    bungee: server\n    server: Server\n"
            + "    time: 01/02/2023 10:20:30\n    location: world;10;64;-5;90;0\n    state: OPEN\n    message: old open ticket\n"
            + "    comments: Alex;hello there;Steve;%deleted%gone now\n    notes: Alex;a staff note\n"
            + "  '2':\n    uuid: Console\n    name: Console\n    bungee: server\n    server: Server\n"
            + "    time: 01/03/2023 11:00:00\n    location: world;1;65;2;0;0\n    state: REPORT\n    message: old console ticket\n";

    @Test
    void synchShowsATicketWrittenToDataYmlBehindThePlugInsBack() throws Exception {
        start();
        // This makes the console ticket #1, so the entry written into the file by hand below
        // becomes #2.
        run("ticket open the first console ticket");
        YamlConfiguration data = data();
        // Only the keys the listing and reading need are written; there is no name key, and the
        // location has only a world.
        data.set("tickets.2.uuid", "Console");
        data.set("tickets.2.bungee", "server");
        data.set("tickets.2.time", "01/02/2024 10:00:00");
        data.set("tickets.2.location.world", "world");
        data.set("tickets.2.state", "OPEN");
        data.set("tickets.2.message", "written behind its back");
        data.save(new File(dataFolder(), "data.yml"));

        // The plug-in sees the hand-written ticket only after synch re-reads data.yml.
        assertPrinted(run("ticket synch"), text("tickets_loaded"));
        assertPrinted(run("ticket list"), "#2 open Console - written behind its back");
        assertPrinted(run("ticket read 2"), "Message: written behind its back");
    }

    @Test
    void reloadTakesAChangedLanguageAndFallsBackToEnglishForAnUnknownOne() throws Exception {
        start();
        // setConfig writes config.yml only; the new language takes effect at reload. nl(key) gives
        // the part of the Dutch text before its first colon.
        setConfig("language", "nl");
        assertPrinted(run("ticket reload"), nl("reload_complete"));
        assertPrinted(run("join Steve", "as Steve ticket open"), nl("missing_message"));

        // An unknown language code is reported and English is used instead, both at reload and at
        // the restart below, because config.yml still names it.
        setConfig("language", "xx");
        List<String> out = run("ticket reload");
        assertPrinted(out, "The language 'xx' could not be loaded");
        assertPrinted(out, text("reload_complete"));
        assertPrinted(run("as Steve ticket open"), text("missing_message"));

        assertPrinted(restart(), "The language 'xx' could not be loaded");
        assertPrinted(run("ticket"), text("wrong_usage_ticket"));

        // A language file of the server owner's own in languages/ is taken like a bundled one.
        Files.writeString(new File(dataFolder(), "languages/de.yml").toPath(), "missing_message: \"Bitte schreib eine Nachricht\"\n");
        setConfig("language", "de");
        out = run("ticket reload");
        assertNotPrinted(out, "could not be loaded");
        assertPrinted(out, text("reload_complete"));
        assertPrinted(run("join Steve", "as Steve ticket open"), "Bitte schreib eine Nachricht");
    }

    @Test
    void clearDataAsksFirstThenEmptiesStorageAndIdsStartAgain() throws Exception {
        start();
        // Steve's ticket gets ID 1 and the console ticket gets ID 2; Alex is an op but not the
        // console.
        run("join Steve", "join Alex op", "as Steve ticket open my house burned down", "ticket open a console ticket here");
        assertPrinted(run("as Alex ticket cleardata"), text("only_console"));
        assertPrinted(run("as Steve ticket cleardata"), text("no_permission"));
        // Without an argument cleardata only asks for confirmation, and any word other than
        // confirm clears nothing, as the check that ticket 2 is still set shows.
        assertPrinted(run("ticket cleardata"), text("clear_data_confirmation"));
        assertNotPrinted(run("ticket cleardata nope"), text("clear_data_user"));
        assertTrue(data().isSet("tickets.2"));

        List<String> out = run("ticket cleardata confirm");
        assertPrinted(out, text("clear_data_user"));
        // The clear is announced to the online staff exactly once.
        assertEquals(1, count(out, "[Alex]", text("clear_data")));
        assertFalse(data().isSet("tickets.1"));
        assertPrinted(run("ticket list"), text("no_tickets"));
        assertPrinted(run("ticket read"), text("no_open_tickets"));
        assertPrinted(run("ticket read 2"), text("invalid_id"));
        // After the clear the IDs start again from 1.
        assertPrinted(run("as Steve ticket open a brand new ticket"), "Your ticket #1 has been submitted");
        assertEquals("a brand new ticket", data().getString("tickets.1.message"));

        // the reporter cache was emptied too, so the new ticket's reporter is stored again
        assertEquals("Steve", data().getString("reporters." + uuid("Steve") + ".name"));
        // The restart shows that the cleared and rewritten data.yml is what gets loaded.
        restart();
        assertPrinted(run("ticket list"), "#1 open Steve - a brand new ticket");
    }

    @Test
    void upgradeTurnsTheOldLayoutIntoTheCurrentOne() throws Exception {
        // Old data has to be on disk before start so the plug-in loads it as outdated.
        writeData(OLD_LAYOUT);
        start();
        // Staff and players get different outdated notices.
        assertPrinted(run("ticket list"), text("data_outdated_staff"));
        assertPrinted(run("join Steve", "as Steve ticket read 1"), text("data_outdated_player"));
        assertPrinted(run("ticket upgrade"), text("upgrade_data_confirmation"));
        assertPrinted(run("ticket upgrade confirm"), text("data_upgrade_complete"));

        YamlConfiguration data = data();
        // After the upgrade, reporter names move to reporters.<uuid>.name, locations to separate
        // keys, and comments and notes to numbered sections with their own deleted flag.
        assertEquals("Steve", data.getString("reporters." + uuid("Steve") + ".name"));
        assertEquals(uuid("Steve").toString(), data.getString("tickets.1.uuid"));
        assertEquals(-5, data.getInt("tickets.1.location.z"));
        assertEquals(90, data.getInt("tickets.1.location.yaw"));
        assertEquals("hello there", data.getString("tickets.1.comments.1.message"));
        assertTrue(data.getBoolean("tickets.1.comments.2.deleted"));
        assertEquals("gone now", data.getString("tickets.1.comments.2.message"));
        assertEquals("Alex", data.getString("tickets.1.notes.1.noter"));
        assertEquals("Console", data.getString("tickets.2.uuid"));
        assertEquals("REPORT", data.getString("tickets.2.state"));

        // Restarting loads the upgraded layout from disk rather than from what the upgrade left in
        // memory.
        restart();
        assertPrinted(run("ticket list"), "#1 open Steve - old open ticket");
        List<String> read = run("ticket read 1");
        assertPrinted(read, "Location: world x 10 y 64 z -5");
        assertPrinted(read, "[2] Steve: gone now (deleted)");
        assertPrinted(read, "[1] Alex: a staff note");
    }

    @Test
    void outdatedDataLetsOnlyUpgradeAndReloadThroughAndUpgradeIsConsoleOnly() throws Exception {
        writeData(OLD_LAYOUT);
        start();
        run("join Alex op", "join Steve");
        // Every one of these subcommands is refused while the data is outdated, for the console
        // and for a player alike.
        for (String command : new String[] {"open a new ticket here", "read", "close 1", "synch", "cleardata confirm", "history"}) {
            assertPrinted(run("ticket " + command), text("data_outdated_staff"));
            assertPrinted(run("as Steve ticket " + command), text("data_outdated_player"));
        }
        assertPrinted(run("ticket reload"), text("reload_complete"));
        assertPrinted(run("as Alex ticket upgrade confirm"), text("only_console"));
        assertPrinted(run("as Steve ticket upgrade"), text("no_permission"));
        // An argument other than confirm does not start the upgrade.
        assertNotPrinted(run("ticket upgrade nope"), text("data_upgrade_start"));
        assertTrue(data().isSet("tickets.1.name"));
        // The file must be unchanged down to the byte, so none of the refused commands wrote to
        // it.
        assertEquals(OLD_LAYOUT, Files.readString(new File(dataFolder(), "data.yml").toPath()));
    }

    @Test
    void tabCompletesSubCommandsIdsCommentIdsPagesAndReporterNames() throws Exception {
        start();
        // Cid has only the comment permission. Tickets 1 and 2 are Steve's and 3 is the console's;
        // ticket 1 gets comments 1 and 2, comment 1 is deleted, ticket 1 gets note 1, and ticket 2
        // is closed.
        run("join Steve", "join Alex op", "join Cid shadowreports.ticket.comment",
                "as Steve ticket open my house burned down", "as Steve ticket open my dog ran away",
                "ticket open a console ticket here", "ticket comment 1 first comment", "ticket comment 1 second one",
                "ticket deletecomment 1 1 confirm", "ticket note 1 a note here", "ticket close 2");
        assertEquals(List.of("[Steve] tab: read, open, history"), run("tab Steve ticket "));
        assertEquals(List.of("[Cid] tab: comment"), run("tab Cid ticket c"));
        assertEquals(List.of("[Alex] tab: read, reopen, reload"), run("tab Alex ticket re"));
        assertPrinted(run("tab Alex ticket "), "deletecomment, deletenote, list, history, synch, reload, cleardata, upgrade");
        // Only open tickets are offered, so the closed ticket 2 is left out.
        assertEquals(List.of("[Alex] tab: 1, 3"), run("tab Alex ticket comment "));
        // A player is offered only his own open tickets.
        assertEquals(List.of("[Steve] tab: 1"), run("tab Steve ticket read "));
        assertEquals(List.of("[Alex] tab: 2"), run("tab Alex ticket reopen "));
        // Only comments not yet deleted are offered: comment 1 was deleted, so 2 remains.
        assertEquals(List.of("[Alex] tab: 2"), run("tab Alex ticket deletecomment 1 "));
        assertEquals(List.of("[Alex] tab: 1"), run("tab Alex ticket deletenote 1 "));
        // A ticket ID that does not exist gives an empty completion.
        assertEquals(List.of("[Alex] tab:"), run("tab Alex ticket deletecomment 99 "));
        assertEquals(List.of("[Alex] tab: Steve"), run("tab Alex ticket history S"));
        // Once a reporter name is given, the next argument completes page numbers.
        assertEquals(List.of("[Alex] tab: 1"), run("tab Alex ticket history Steve "));
        // A player's history has no name argument, so pages are offered at once.
        assertEquals(List.of("[Steve] tab: 1"), run("tab Steve ticket history "));
    }

    @Test
    void tabOffersAPageForEveryPageTheListHas() throws Exception {
        // With 2 tickets a page, 5 tickets fill ceil(5 / 2) = 3 pages, and page 3 holds #5 alone.
        start("ticket.per_page", 2);
        run("join Alex op");
        for (int i = 1; i <= 5; i++) run("ticket open console ticket number " + i);
        assertPrinted(run("ticket list 3"), "#5 open Console");
        assertEquals(List.of("[Alex] tab: 1, 2, 3"), run("tab Alex ticket list "));
    }

    @Test
    void joinRenamesAReporterAndTellsAboutTicketsClosedWhileAway() throws Exception {
        start();
        // Both reporters quit before their tickets are closed, so the closes have to be told to
        // them on their next join.
        run("join Steve", "join Alex", "as Steve ticket open my house burned down", "as Steve ticket open my dog ran away",
                "as Alex ticket open my cat ran away", "quit Steve", "quit Alex", "ticket close 1", "ticket close 2", "ticket close 3");
        // The server is stopped before data.yml is edited, and the restart then loads the changed
        // names.
        server.stop();
        YamlConfiguration data = data();
        data.set("reporters." + uuid("Steve") + ".name", "Stevie");
        data.set("reporters." + uuid("Alex") + ".name", "Al");
        data.save(new File(dataFolder(), "data.yml"));
        restart();
        // A closed ticket whose reporter has not yet been told shows as "report" under the stored
        // name.
        assertPrinted(run("ticket list"), "#1 report Stevie");

        List<String> steve = run("join Steve");
        // Steve gets one notice for each of his two tickets, each with a clickable read command.
        assertEquals(2, count(steve, "[Steve]", text("ticket_closed_while_offline")));
        assertPrinted(steve, "ticket read 1]");
        assertPrinted(steve, "ticket read 2]");
        // Joining replaces the stored name with the player's current one.
        assertEquals("Steve", data().getString("reporters." + uuid("Steve") + ".name"));

        List<String> alex = run("join Alex");
        assertEquals(1, count(alex, "[Alex]", text("ticket_closed_while_offline")));
        assertPrinted(alex, "[click RUN_COMMAND: /shadowreports:ticket read 3]");
        assertEquals("Alex", data().getString("reporters." + uuid("Alex") + ".name"));
        assertPrinted(run("ticket list"), "#3 report Alex");
    }

    @Test
    void joinTellsStaffAboutOutdatedDataOrNoConnectionAndCopesWithAConsoleTicketInReport() throws Exception {
        writeData(OLD_LAYOUT);
        start();
        List<String> out = run("join Alex op", "join Steve");
        // Only staff hear of outdated data on join; a player sees nothing.
        assertEquals(1, count(out, "[Alex]", text("data_outdated")));
        assertNotPrinted(out, "[Steve] ");
        run("ticket upgrade confirm", "quit Alex", "quit Steve");

        // the upgraded console ticket is in REPORT without a reporter: joins must not throw
        out = run("join Steve", "join Alex op");
        assertNotPrinted(out, "Exception");
        assertNotPrinted(out, text("ticket_closed_while_offline"));

        // Port 1 cannot be reached, so the database connection fails, and on join only staff are
        // told.
        start("mysql.enabled", true, "mysql.host", "127.0.0.1", "mysql.port", 1);
        out = run("join Alex op", "join Steve");
        assertEquals(1, count(out, "[Alex]", text("no_connection_staff")));
        assertNotPrinted(out, "[Steve] ");
    }

    @Test
    void reminderTaskRemindsStaffAndReportersEveryConfiguredNumberOfRuns() throws Exception {
        start("ticket.remind_delay", 2, "ticket.report_delay", 3);
        run("join Alex op", "join Steve", "as Steve ticket open my house burned down", "ticket open a console ticket here",
                "ticket close 1");
        // The first output is drained and dropped so that only the next 240 ticks are counted.
        server.waitTicks(80);
        server.drain();
        server.waitTicks(240);
        List<String> out = server.drain();
        long reminders = count(out, "[Alex]", text("ticket_reminder"));
        long notices = count(out, "[Steve]", text("ticket_closed_while_online"));
        // 240 ticks are 12 runs. A reminder every 2 runs gives 6, and a notice every 3 runs gives
        // 4; one more of each is allowed, depending on where the counting window starts.
        assertTrue(reminders == 6 || reminders == 7, () -> reminders + " reminders in 12 runs: " + out);
        assertTrue(notices == 4 || notices == 5, () -> notices + " notices in 12 runs: " + out);
        assertPrinted(out, "[click RUN_COMMAND: /shadowreports:ticket read 1]");

        // Closing the last open ticket leaves nothing to remind staff of.
        run("ticket close 2");
        server.waitTicks(80);
        assertNotPrinted(server.drain(), text("ticket_reminder"));
    }

    @Test
    void aJustAnnouncedCloseSkipsOneReportNoticeWhateverTheNumberOfStaff() throws Exception {
        start("ticket.remind_delay", 1, "ticket.report_delay", 1);
        run("join Alex op", "join Bob op", "join Steve", "as Steve ticket open my house burned down",
                "ticket open a console ticket here");
        server.drain();
        // The close is sent through server.run directly, so its output stays in the next drain
        // together with the runs after it.
        server.run("ticket close 1");
        server.waitTicks(100);
        List<String> out = server.drain();
        // Counting starts at the first close announcement, so only runs after the close are
        // measured.
        List<String> after = out.subList(out.indexOf(out.stream().filter(l -> l.contains(text("ticket_closed_user"))).findFirst().get()), out.size());
        long runs = count(after, "[Alex]", text("ticket_reminder"));
        assertTrue(runs >= 4, () -> "too few runs: " + out);
        // the notice on closing plus one per run, the first run after it skipped
        assertEquals(runs, count(after, "[Steve]", text("ticket_closed_while_online")), () -> out.toString());
    }

    /**
     * Counts the lines that start with the speaker's "[Name]" prefix and contain the fragment.
     */
    private static long count(List<String> lines, String who, String fragment) {
        return lines.stream().filter(l -> l.startsWith(who) && l.contains(fragment)).count();
    }

    /**
     * Builds the name-based UUID from "OfflinePlayer:" plus the name, the UUID an offline-mode
     * server gives that player. It is used to find the reporters.<uuid> keys.
     */
    private static UUID uuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    private void writeData(String text) throws Exception {
        // Before the first start the data folder may not exist yet.
        dataFolder().mkdirs();
        Files.writeString(new File(dataFolder(), "data.yml").toPath(), text);
    }

    /**
     * Loads, changes and saves config.yml; the plug-in sees the change only after a reload or
     * restart.
     */
    private void setConfig(String key, Object value) throws Exception {
        File file = new File(dataFolder(), "config.yml");
        YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
        config.set(key, value);
        config.save(file);
    }

    /**
     * Reads the bundled Dutch file from the classpath, turns & color codes into colors and strips
     * them, drops %prefix%, and keeps only the trimmed text before the first colon, as a fragment
     * to look for in the output.
     */
    private static String nl(String key) {
        YamlConfiguration nl = YamlConfiguration.loadConfiguration(new InputStreamReader(DataLifecycleTest.class.getResourceAsStream("/languages/nl.yml"), StandardCharsets.UTF_8));
        return ChatColor.stripColor(ChatColor.translateAlternateColorCodes('&', nl.getString(key))).replace("%prefix%", "").split(":")[0].trim();
    }
}
