/*
 * Checks the ticket tp and tpo sub-commands end to end: who may use them, where the staff player
 * lands and what is printed. Each test calls begin, which raises ticket.max to 50 and joins an
 * operator, Staff, and a plain player, Bob. Bob opens tickets at chosen blocks through ticketAt,
 * and blocks edits the world. staff teleports from a fixed start and collects ten more ticks of
 * output. Landing spots are read from the printed "teleported to" line, whose x and z are block
 * centres. For an unsafe spot the expected landing follows a spiral around the ticket's column
 * within safe_teleport.radius and a search up or down within that column.
 */
package org.dradatra.ShadowReports;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

/** ticket tp / tpo: refusals, the safe-spot search, unloaded and PlayerWorlds worlds, other servers. */
class TeleportTest extends ServerTestBase {

    /** Starts with room for many tickets; Staff (op) and Bob (reporter) join. */
    private void begin(Object... settings) throws Exception {
        // The two extra slots put ticket.max first. start sets the keys in array order, so a
        // caller passing ticket.max as well would override the 50.
        Object[] all = new Object[settings.length + 2];
        all[0] = "ticket.max";
        all[1] = 50;
        System.arraycopy(settings, 0, all, 2, settings.length);
        start(all);
        // Staff joins as an operator and Bob does not, which is what makes Bob the unpermitted
        // player in the refusal test.
        run("join Staff op", "join Bob");
    }

    /** Bob moves to x y z of a world and opens a ticket there. */
    private void ticketAt(String world, int x, int y, int z) {
        // Bob moves first because the ticket takes its location from where he stands. The
        // coordinates in the message only make each ticket's text different.
        run("move Bob " + world + " " + x + " " + y + " " + z, "as Bob ticket open Something is wrong at " + x + " " + y + " " + z);
    }

    /** Sets the blocks "x y z MATERIAL" in world. */
    private void blocks(String... blocks) {
        // server.run queues each edit without waiting. The empty run() afterwards waits for idle
        // once and drains the edits' output, so it cannot leak into the next assertion.
        for (String block : blocks) server.run("setblock world " + block);
        run();
    }

    /** Staff runs a ticket sub-command; what it and the next ticks of the search printed. */
    private List<String> staff(String command) {
        // Every teleport starts from world 0 64 0, so a refusal shows only as a missing
        // "teleported to" line and earlier teleports do not shift the start.
        List<String> out = new ArrayList<>(run("move Staff world 0 64 0", "as Staff ticket " + command));
        // Output from later ticks, such as a search result or a delayed teleport, would be missed
        // by run alone, so ten more ticks are waited and drained.
        server.waitTicks(10);
        out.addAll(server.drain());
        return out;
    }

    /**
     * Covers the 3x3 ground square at y 63 around (cx, cz) with lava. With radius 1, every column
     * the search may use is then unsafe unless a test changes one.
     */
    private void lava3x3(int cx, int cz) {
        for (int x = cx - 1; x <= cx + 1; x++) for (int z = cz - 1; z <= cz + 1; z++) blocks(x + " 63 " + z + " LAVA");
    }

    @Test
    void refusesConsoleUnpermittedPlayersAndConsoleTickets() throws Exception {
        begin();
        // The console has no position to teleport from, so the sub-command is refused even though
        // ticket 1 does not exist yet.
        assertPrinted(run("ticket tp 1"), text("no_console"));
        // A ticket opened by the console is refused with its own message, even for permitted
        // staff, and no teleport follows.
        run("ticket open A console ticket here");
        assertPrinted(run("as Bob ticket tp 1"), text("no_permission"));
        List<String> out = staff("tp 1");
        assertPrinted(out, text("console_teleport"));
        assertNotPrinted(out, "teleported to");
    }

    @Test
    void tpoAndSafeTeleportOffLandOnTheBlockCentre() throws Exception {
        begin();
        // The lava under the ticket makes its spot unsafe, yet tpo lands exactly on it with no
        // search message, so tpo skips the safety check.
        blocks("10 63 10 LAVA");
        ticketAt("world", 10, 64, 10);
        List<String> out = staff("tpo 1");
        assertPrinted(out, "[Staff] teleported to world 10.5 64.0 10.5");
        assertPrinted(out, text("ticket_teleported_user"));
        assertNotPrinted(out, text("ticket_find_save_spot"));

        // start rewrites config.yml and restarts, so Staff must join again. data.yml and ticket 1
        // carry over. With safe_teleport.enabled false, plain tp also lands on the lava spot
        // unchecked.
        start("safe_teleport.enabled", false);
        run("join Staff op");
        out = staff("tp 1");
        assertPrinted(out, "[Staff] teleported to world 10.5 64.0 10.5");
        assertNotPrinted(out, text("ticket_find_save_spot"));
    }

    @Test
    void safeSpotIsUsedAsIs() throws Exception {
        begin();
        // No block is changed, so the world's default ground under (10, 10) counts as safe and is
        // used without a search.
        ticketAt("world", 10, 64, 10);
        List<String> out = staff("tp 1");
        assertPrinted(out, "[Staff] teleported to world 10.5 64.0 10.5");
        assertPrinted(out, text("ticket_teleported_user"));
        assertNotPrinted(out, text("ticket_find_save_spot"));
    }

    @Test
    void unsafeSpotIsSearchedAroundAndTheFirstSafeOneUsed() throws Exception {
        begin();
        blocks("10 63 10 LAVA");
        ticketAt("world", 10, 64, 10);
        List<String> out = staff("tp 1");
        // The search message shows that tp searches only after the ticket's own spot has failed.
        assertPrinted(out, text("ticket_find_save_spot"));
        // the spiral starts at x - 1
        assertPrinted(out, "[Staff] teleported to world 9.5 64.0 10.5");
        assertPrinted(out, text("ticket_teleported_user"));
    }

    @Test
    void noSafeSpotWithinTheRadius() throws Exception {
        // Radius 1 limits the search to the 3x3 square that lava3x3 fills, so it ends with the
        // no-spot message and no teleport.
        begin("safe_teleport.radius", 1);
        lava3x3(10, 10);
        ticketAt("world", 10, 64, 10);
        List<String> out = staff("tp 1");
        assertPrinted(out, text("ticket_find_save_spot"));
        assertPrinted(out, text("ticket_no_save_spot"));
        assertNotPrinted(out, "teleported to");
    }

    @Test
    void unloadedWorldIsRefusedAlsoAfterARestart() throws Exception {
        begin();
        run("world create nether");
        ticketAt("nether", 5, 64, 5);
        // Bob leaves nether before the unload, so the world holds no player when it is unloaded.
        run("move Bob world 0 64 0", "world unload nether");
        assertPrinted(staff("tp 1"), text("invalid_world"));

        // After a restart the ticket is read back from data.yml with a world that is not loaded at
        // all, and it is still refused with invalid_world.
        restart();
        run("join Staff op");
        List<String> out = staff("tp 1");
        assertPrinted(out, text("invalid_world"));
        assertNotPrinted(out, "teleported to");
    }

    @Test
    void playerWorldIsLoadedAndTheTeleportFollowsASecondLater() throws Exception {
        begin();
        // Unlike nether above, a world created with the player option is loaded by tp on demand
        // instead of being refused.
        run("world create island player");
        ticketAt("island", 7, 64, 7);
        run("move Bob world 0 64 0", "world unload island");
        // Raw server.run and explicit tick waits replace staff so the two phases can be checked
        // apart. The first 10 ticks are under the one-second (20-tick) delay and show only the
        // load. By 25 ticks the delay has passed and the teleport has followed.
        server.run("as Staff ticket tp 1");
        server.waitTicks(10);
        List<String> out = server.drain();
        assertPrinted(out, text("loading_world"));
        assertPrinted(out, "Loaded world island");
        assertNotPrinted(out, "teleported to");
        server.waitTicks(15);
        out = server.drain();
        assertPrinted(out, "[Staff] teleported to island 7.5 64.0 7.5");
        assertPrinted(out, text("ticket_teleported_user"));
        // the reloaded ticket is listed once among the open tickets
        assertEquals(1, run("as Staff ticket read").stream().filter(l -> l.contains("ticket read 1]")).count());
    }

    @Test
    void ticketOfAnotherServerNeedsBungeeCordTeleport() throws Exception {
        begin();
        ticketAt("world", 3, 64, 3);
        YamlConfiguration data = data();
        // The ticket is moved to another server by editing data.yml and restarting, so that the
        // plug-in reads the change at start.
        data.set("tickets.1.bungee", "lobby");
        data.save(new File(dataFolder(), "data.yml"));
        restart();
        run("join Staff op");
        // With bungeecord off, a ticket stored for server lobby is refused as being on a different
        // server.
        assertPrinted(staff("tp 1"), text("ticket_on_different_server"));

        // Enabling bungeecord alone still refuses. bungeecord.teleport must also be true.
        start("bungeecord.enabled", true);
        run("join Staff op");
        assertPrinted(staff("tp 1"), text("ticket_on_different_server"));

        start("bungeecord.enabled", true, "bungeecord.teleport", true);
        run("join Staff op");
        List<String> out = staff("tp 1");
        // With both set, tp sends two plugin messages through Staff: a Forward to lobby on channel
        // ShadowReportstp1 carrying Staff's name, then a Connect to lobby. No local teleport
        // happens.
        assertPrinted(out, "[BungeeCord] Staff: Forward lobby ShadowReportstp1 \"Staff\"");
        assertPrinted(out, "[BungeeCord] Staff: Connect lobby");
        assertNotPrinted(out, "teleported to");
    }

    @Test
    void groundMustBeSolidOrWaterAndNotBanned() throws Exception {
        begin();
        // Ground rules: water under the feet is accepted, magma and cobweb are rejected, and stone
        // at 70 lies under a drop.
        blocks("10 63 10 WATER", "20 63 20 MAGMA_BLOCK", "30 63 30 COBWEB", "40 70 40 STONE");
        ticketAt("world", 10, 64, 10);
        ticketAt("world", 20, 64, 20);
        ticketAt("world", 30, 64, 30);
        // Bob stands at y 80 with air down to the stone at 70, so the ticket's own spot has no
        // ground right under it.
        ticketAt("world", 40, 80, 40);
        List<String> out = staff("tp 1");
        assertPrinted(out, "[Staff] teleported to world 10.5 64.0 10.5");
        assertNotPrinted(out, text("ticket_find_save_spot"));
        out = staff("tp 2");
        assertPrinted(out, text("ticket_find_save_spot"));
        // Magma starts the search, and the cell one west, (19, 20), is the first safe one.
        assertPrinted(out, "[Staff] teleported to world 19.5 64.0 20.5");
        assertPrinted(staff("tp 3"), "[Staff] teleported to world 29.5 64.0 30.5");
        // air over a drop: the column's ground is found below, here the block set at 70
        assertPrinted(staff("tp 4"), "[Staff] teleported to world 40.5 71.0 40.5");
    }

    @Test
    void feetAndHeadMustBeFreeAndNotBanned() throws Exception {
        begin();
        // Something is placed at feet height 64 or head height 65 in each column. Water and tall
        // grass at the feet are accepted. Stone or water at the head, and a berry bush at the
        // feet, are not.
        blocks("10 64 10 WATER", "20 64 20 TALL_GRASS", "30 65 30 STONE", "40 64 40 SWEET_BERRY_BUSH", "50 65 50 WATER");
        // Tickets 1 to 5 are at x = z = 10, 20, 30, 40 and 50, matching the blocks above in that
        // order.
        for (int x = 10; x <= 50; x += 10) ticketAt("world", x, 64, x);
        assertPrinted(staff("tp 1"), "[Staff] teleported to world 10.5 64.0 10.5");
        assertPrinted(staff("tp 2"), "[Staff] teleported to world 20.5 64.0 20.5");
        // a block in the head space: the nearby heights of the column give the spot on top of it
        List<String> out = staff("tp 3");
        assertPrinted(out, text("ticket_find_save_spot"));
        assertPrinted(out, "[Staff] teleported to world 30.5 66.0 30.5");
        assertPrinted(staff("tp 4"), "[Staff] teleported to world 39.5 64.0 40.5");
        // water in the head space: the water's surface above is the first safe height
        assertPrinted(staff("tp 5"), "[Staff] teleported to world 50.5 66.0 50.5");
    }

    @Test
    void bannedBlocksFollowTheConfigAndItsReload() throws Exception {
        // The configured list replaces the bundled one. Lowercase "glass" still bans glass, and a
        // name that is no material does not stop the start or the teleports.
        begin("safe_teleport.banned_blocks", List.of("glass", "NO_SUCH_BLOCK"));
        blocks("10 63 10 GLASS", "20 63 20 MAGMA_BLOCK");
        ticketAt("world", 10, 64, 10);
        ticketAt("world", 20, 64, 20);
        // Glass is banned, so the search moves one west. Magma, rejected under the bundled config,
        // is now accepted.
        assertPrinted(staff("tp 1"), "[Staff] teleported to world 9.5 64.0 10.5");
        List<String> out = staff("tp 2");
        assertPrinted(out, "[Staff] teleported to world 20.5 64.0 20.5");
        assertNotPrinted(out, text("ticket_find_save_spot"));

        File file = new File(dataFolder(), "config.yml");
        YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
        config.set("safe_teleport.banned_blocks", List.of("MAGMA_BLOCK"));
        config.save(file);
        // config.yml is edited in place, and ticket reload applies it without a restart: glass
        // becomes fine and magma is banned again.
        run("ticket reload");
        // Five extra ticks give the reload time to take effect before the next teleports.
        server.waitTicks(5);
        assertPrinted(staff("tp 1"), "[Staff] teleported to world 10.5 64.0 10.5");
        assertPrinted(staff("tp 2"), "[Staff] teleported to world 19.5 64.0 20.5");
    }

    @Test
    void searchStaysWithinTheRadiusAndWalksTheSpiralInOrder() throws Exception {
        begin("safe_teleport.radius", 1);
        lava3x3(10, 10);
        // Stone replaces lava at (11, 9) and (11, 10), and which of the two is used shows the
        // order of the spiral.
        blocks("11 63 9 STONE", "11 63 10 STONE");
        ticketAt("world", 10, 64, 10);
        // (-1,0), (-1,-1), (0,-1), (1,-1), ...: (1,-1) comes before (1,0)
        assertPrinted(staff("tp 1"), "[Staff] teleported to world 11.5 64.0 9.5");

        // Radius 2 with the stones turned back to lava leaves no safe cell at distance 1, so the
        // search must reach the ring at distance 2, where x 8, z 11 is the landing.
        start("safe_teleport.radius", 2);
        run("join Staff op");
        blocks("11 63 9 LAVA", "11 63 10 LAVA");
        // the grass just outside the lava is reached at radius 2: first (-2,1)
        assertPrinted(staff("tp 1"), "[Staff] teleported to world 8.5 64.0 11.5");
    }

    @Test
    void searchReachesTheLastRowOfTheSquare() throws Exception {
        begin("safe_teleport.radius", 1);
        lava3x3(10, 10);
        // Only the corner (9, 11), offset (-1, 1), is safe, so a spiral stopping one cell short
        // would print the no-spot message instead.
        blocks("9 63 11 GRASS_BLOCK");
        ticketAt("world", 10, 64, 10);
        // (-1,1) is the last cell of the spiral at radius 1
        assertPrinted(staff("tp 1"), "[Staff] teleported to world 9.5 64.0 11.5");
    }

    @Test
    void searchUsesHeightsFromMinus64To319() throws Exception {
        begin();
        // Clearing -11 and -10 leaves the ground at -12, so the expected -11.0 is one above it.
        // Stones at 299 and 300 put the top at 300, so the expected 301.0 is the first free
        // height.
        blocks("10 -11 10 AIR", "10 -10 10 AIR", "20 299 20 STONE", "20 300 20 STONE");
        ticketAt("world", 10, -10, 10);
        ticketAt("world", 20, 300, 20);
        // over air the column is walked down to the ground below 0
        assertPrinted(staff("tp 1"), "[Staff] teleported to world 10.5 -11.0 10.5");
        // inside a block the column is climbed above 255
        assertPrinted(staff("tp 2"), "[Staff] teleported to world 20.5 301.0 20.5");
    }
}
