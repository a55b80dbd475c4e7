package org.dradatra.ShadowReports.Listeners;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.plugin.messaging.PluginMessageListener;
import org.dradatra.ShadowReports.Managers.PluginManager;
import org.dradatra.ShadowReports.Objects.Ticket;

/**
 * Reads the Forward layout: a UTF subchannel, then a short byte length, then that many bytes
 * holding one UTF string.
 */
public class IncomingPluginMessages implements PluginMessageListener {

    //  -------------------------------------- Class Attributes --------------------------------------
    /** The plugin manager to get all data  */
    private final PluginManager pluginManager;

    //  --------------------------------------- Class Methods ---------------------------------------
    /**
     * Constructor for the message listener
     * @param pluginManager the plugin manager
     */
    public IncomingPluginMessages(PluginManager pluginManager) {
        this.pluginManager = pluginManager;
    }

    @EventHandler
    public void onPluginMessageReceived(String tag, Player player, byte[] message) {
        // Messages arriving while not ready or while data is outdated are dropped, not queued.
        if (!pluginManager.isPluginReady() || pluginManager.dataOutdated) return;

        // the sent message is read in this way
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(message));
        String channel = null;
        try {
            // 1. the sent channel is read in
            channel = in.readUTF();
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }

        // if the channel does not use this message system it will be ignored
        if(!channel.startsWith("ShadowReports")) return;

        String msg = null;
        try {
            // 2. the length of the message is read in
            short len = in.readShort();
            // a byte array will be created
            byte[] msgbytes = new byte[len];
            // 3. the sent message bytes are stored in the array
            in.readFully(msgbytes);
            DataInputStream msgin = new DataInputStream(new ByteArrayInputStream(msgbytes));
            // 4. the actual message is read in
            msg = msgin.readUTF();
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }

        // The text after the prefix is the ticket id. "ShadowReportsInfo" is 17 characters, so
        // "ShadowReportsInfo42" gives 42. A suffix that is not a number throws
        // NumberFormatException.
        if(channel.startsWith("ShadowReportsInfo")) {
            // only reload the ticket, nothing is displayed
            Integer id = Integer.parseInt(channel.substring(17));
            pluginManager.loadTicket(id);

        } else if(channel.startsWith("ShadowReportsMsg")) {
            // reload the ticket and forward the message to staff members
            Integer id = Integer.parseInt(channel.substring(16));
            pluginManager.loadTicket(id);
            // An id that storage does not hold is ignored, as below.
            if(pluginManager.getTicket(id) == null) return;

            // Only online players with shadowreports.staff receive the forwarded text.
            for(Player p : Bukkit.getOnlinePlayers()) {
                if (p.hasPermission("shadowreports.staff")) {
                    pluginManager.messageManager.message(null, p, null, msg);
                }
            }

        } else if(channel.equals("ShadowReportsReload")) {
            // another server cleared all data: let go of it, reload and forward the message to
            // staff members
            pluginManager.clearCache();
            pluginManager.loadData(null);

            for(Player p : Bukkit.getOnlinePlayers()) {
                if (p.hasPermission("shadowreports.staff")) {
                    pluginManager.messageManager.message(null, p, null, msg);
                }
            }

        } else if(channel.startsWith("ShadowReportsNew")) {
            // new ticket opened by a player, staff members get a clickable message
            Integer id = Integer.parseInt(channel.substring(16));
            pluginManager.loadTicket(id);
            Ticket ticket = pluginManager.getTicket(id);

            // If the ticket is still not known after loading, nobody is notified.
            if(ticket == null) return;

            for(Player p : Bukkit.getOnlinePlayers()) {
                if (p.hasPermission("shadowreports.staff")) {
                    pluginManager.messageManager.sendClickableMessage(p,
                            ticket,
                            false,
                            msg,
                            "new_ticket_hovertext",
                            "/shadowreports:ticket read " + id);
                }
            }
        } else if(channel.startsWith("ShadowReportsReport")) {
            // a ticket of a reporter on this server was closed
            Integer id = Integer.parseInt(channel.substring(19));
            pluginManager.loadTicket(id);
            Ticket ticket = pluginManager.getTicket(id);

            if(ticket == null) return;

            // Sent only to the player the plugin message arrived through, not to all staff.
            pluginManager.messageManager.sendClickableMessage(player,
                    ticket,
                    false,
                    msg,
                    "ticket_closed_hovertext",
                    "/shadowreports:ticket read " + id);

            // the reporter was already informed, so the id is exempted from reminders
            pluginManager.reminderTask.excempt_ids.add(id);

        } else if(channel.startsWith("ShadowReportstp")) {
            // Must be tested before the plain tp case, because "ShadowReportstpo" also starts with
            // "ShadowReportstp". The prefix lengths are 16 and 15. msg is passed as the player
            // argument.
            if(channel.startsWith("ShadowReportstpo")) {
                pluginManager.reminderTask.addPlayer(msg, "ticket tpo " + Integer.parseInt(channel.substring(16)));
            } else {
                pluginManager.reminderTask.addPlayer(msg, "shadowreports:ticket tp " + Integer.parseInt(channel.substring(15)));
            }
        }
    }
}
