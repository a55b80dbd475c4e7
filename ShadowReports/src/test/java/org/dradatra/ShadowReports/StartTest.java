/*
 * Starts the plug-in with the bundled config and checks the load message and the usage reply to a
 * bare ticket command. A joined player then opens a ticket, and the test checks that data.yml
 * stores its message, the player's UUID and the reporter's name.
 */
package org.dradatra.ShadowReports;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class StartTest extends ServerTestBase {

    @Test
    void startsOnDataYmlAndStoresAPlayersTicket() throws Exception {
        assertPrinted(start(), text("tickets_loaded"));
        assertPrinted(run("ticket"), text("wrong_usage_ticket"));

        List<String> out = run("join Steve", "as Steve ticket open The lava at spawn burns my house");
        assertPrinted(out, text("ticket_submitted"));
        assertEquals("The lava at spawn burns my house", data().getString("tickets.1.message"));
        // Offline players get a name-based UUID of "OfflinePlayer:" plus the name, so the expected
        // key is computed here rather than read from the server.
        UUID steve = UUID.nameUUIDFromBytes("OfflinePlayer:Steve".getBytes(StandardCharsets.UTF_8));
        assertEquals(steve.toString(), data().getString("tickets.1.uuid"));
        assertEquals("Steve", data().getString("reporters." + steve + ".name"));
    }
}
