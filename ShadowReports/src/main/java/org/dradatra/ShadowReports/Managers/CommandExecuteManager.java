/*
 * Carries out the ticket actions the commands ask for (read, comment, note, close, reopen, open,
 * delete a comment or note, teleport, sync, reload and clear) against the shared PluginManager.
 * Most actions run in the same order: fire a cancellable Bukkit event and stop if a listener
 * cancels it, change the ticket and persist it through the data manager, tell the actor, tell each
 * online player holding shadowreports.staff, and then, when bungeecord.enabled is set, send a
 * Forward plugin message on the BungeeCord channel so other servers hear of it. A null Player
 * stands for the console throughout, and entries the console writes are credited to "Console". A
 * plugin message has to travel over some player's connection, so notifications the console
 * triggers borrow the first online player and are dropped when nobody is online.
 */
package org.dradatra.ShadowReports.Managers;

import com.jstmc.playerworlds.PlayerWorlds;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.dradatra.ShadowReports.API.Events.TicketAddCommentEvent;
import org.dradatra.ShadowReports.API.Events.TicketAddNoteEvent;
import org.dradatra.ShadowReports.API.Events.TicketClearDataEvent;
import org.dradatra.ShadowReports.API.Events.TicketCloseEvent;
import org.dradatra.ShadowReports.API.Events.TicketDeleteCommentEvent;
import org.dradatra.ShadowReports.API.Events.TicketDeleteNoteEvent;
import org.dradatra.ShadowReports.API.Events.TicketOpenEvent;
import org.dradatra.ShadowReports.API.Events.TicketReadEvent;
import org.dradatra.ShadowReports.API.Events.TicketReloadEvent;
import org.dradatra.ShadowReports.API.Events.TicketReopenEvent;
import org.dradatra.ShadowReports.API.Events.TicketTeleportEvent;
import org.dradatra.ShadowReports.Enums.TicketState;
import org.dradatra.ShadowReports.Objects.Comment;
import org.dradatra.ShadowReports.Objects.Note;
import org.dradatra.ShadowReports.Objects.Reporter;
import org.dradatra.ShadowReports.Objects.Ticket;

public class CommandExecuteManager {
    /**
     * Shared hub for the whole plug-in. Each method reaches the data manager (config, messages,
     * storage), the message manager, the teleport helpers, the ticket and reporter caches and the
     * reminder task through it.
     */
    private PluginManager pluginManager;

    /**
     * Keeps the given manager as is. Its sub-managers are looked up on every call rather than
     * copied, so those from a reload are seen at once.
     */
    public CommandExecuteManager(PluginManager pluginManager) {
        this.pluginManager = pluginManager;
    }

    /**
     * Shows a ticket to the caller. When the reporter reads their own ticket while it is in the
     * REPORT state, it is first marked read and other servers are told.
     */
    public void readTicket(Player player, Ticket ticket) {
        // The console has no Player to send the normal ticket view to, so it gets the single line
        // built from ticket_in_chat.text_staff. That key is read from the config rather than the
        // messages file. This path fires no event and marks nothing as read.
        if (player == null) {
            Bukkit.getConsoleSender().sendMessage(pluginManager.messageManager.colorFormat(pluginManager.messageManager.placeHolders(null, ticket, pluginManager.dataManager.getConfig().getString("ticket_in_chat.text_staff"))));
            return;
        }

        // All three must hold: the ticket has a reporter (console tickets have none), the caller
        // is that reporter, and the state is REPORT. Staff reading someone else's ticket never
        // change its state.
        if (ticket.getReporter() != null && ticket.getReporter().getUUID().equals(player.getUniqueId()) && ticket.getState().equals(TicketState.REPORT)) {
            // Event
            TicketReadEvent ticketReadEvent = new TicketReadEvent(player, ticket);
            Bukkit.getPluginManager().callEvent(ticketReadEvent);
            if (ticketReadEvent.isCancelled()) {
                return;
            }

            // Marking read happens only after listeners accept the event. A cancelled read returns
            // before the ticket view at the end is sent, so the reader sees nothing.
            pluginManager.readTicket(ticket);

            // Notify other servers
            if (this.pluginManager.dataManager.getConfig().getBoolean("bungeecord.enabled")) {
                // Plugin message layout used throughout this class: the proxy command, the target
                // server, the subchannel, then a two-byte length followed by that many payload
                // bytes. The payload has its own stream so its length is known before it is
                // written into the outer stream.
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(b);

                try {
                    out.writeUTF("Forward"); // So BungeeCord knows to forward it
                    out.writeUTF("ONLINE");
                    // The subchannel name carries the ticket's id after the fixed prefix,
                    // so receivers can tell which ticket the forwarded data is about.
                    out.writeUTF("ShadowReportsInfo" + ticket.getID()); // The channel name to check if this your data

                    ByteArrayOutputStream msgbytes = new ByteArrayOutputStream();
                    DataOutputStream msgout = new DataOutputStream(msgbytes);
                    try {
                        // The payload is the fixed word "info". The subchannel, which carries the
                        // ticket id, says which ticket it concerns.
                        msgout.writeUTF("info");
                    } catch (IOException exception) {
                        exception.printStackTrace();
                    }

                    // The receiver reads this short and then exactly that many bytes. A payload of
                    // 9 bytes gives a prefix of 0x0009 followed by the 9 payload bytes.
                    out.writeShort(msgbytes.toByteArray().length);
                    out.write(msgbytes.toByteArray());
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // The player is never null here, since the console case returned at the top, so
                // the reader's own connection carries the message.
                player.sendPluginMessage(this.pluginManager.plugin, "BungeeCord", b.toByteArray());
            }
        }
        // This runs for every reader who got past the console check and, in the reporter case,
        // past the event, whatever the ticket's state.
        pluginManager.messageManager.sendTicketMessage(player, ticket);
    }

    /**
     * Adds a visible comment to a ticket, saves it, and announces it to the commenter, local staff
     * and, optionally, other servers.
     */
    public void commentTicket(Player player, Ticket ticket, String message) {
        // Event
        TicketAddCommentEvent ticketAddCommentEvent = new TicketAddCommentEvent(player, ticket, message);
        Bukkit.getPluginManager().callEvent(ticketAddCommentEvent);
        if (ticketAddCommentEvent.isCancelled()) {
            return;
        }

        // Check if player is null (console)
        Integer comment_id = ticket.addComment(player == null ? "Console" : player.getName(), message);
        // addComment returns the key under which the ticket stored the new comment. That key
        // fetches the exact Comment object to persist, so memory and storage hold the same entry.
        pluginManager.dataManager.addComment(ticket.getID(), ticket.getComment(comment_id));

        // Send message to commenter
        if (player != null) {
            // A commenter who is also staff gets this personal confirmation and, in the loop
            // below, the staff announcement as well.
            pluginManager.messageManager.messageFromFile(player, player, ticket, "ticket_commented_user");
        } else {
            Bukkit.getConsoleSender().sendMessage(pluginManager.messageManager.colorFormat(pluginManager.messageManager.placeHolders(player, ticket, pluginManager.dataManager.getMessages().getString("ticket_commented_user"))));
        }

        // Send message to all online staff who can receive it
        for (Player p : Bukkit.getOnlinePlayers()) {
            // The acting player is passed as the first argument and each staff member as the
            // second, so the placeholders can name who commented while the text goes to p.
            if (p.hasPermission("shadowreports.staff")) {
                pluginManager.messageManager.messageFromFile(player, p, ticket, "ticket_commented");
            }
        }

        // Notify other servers
        if (this.pluginManager.dataManager.getConfig().getBoolean("bungeecord.enabled")) {
            Player temp_player = player;
            if (temp_player == null) {
                if (Bukkit.getOnlinePlayers().isEmpty()) return; // No players online
                // Any online player can carry the message, and the array's first entry is taken.
                // That player is not involved in the action itself.
                temp_player = (Player)Bukkit.getOnlinePlayers().toArray()[0];
            }
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(b);

            try {
                out.writeUTF("Forward"); // So BungeeCord knows to forward it
                out.writeUTF("ONLINE");
                out.writeUTF("ShadowReportsMsg" + ticket.getID()); // The channel name to check if this your data

                ByteArrayOutputStream msgbytes = new ByteArrayOutputStream();
                DataOutputStream msgout = new DataOutputStream(msgbytes);
                try {
                    // The text is rendered with this server's placeholders and colours before it
                    // is sent. Receiving servers get finished text, not a message key.
                    msgout.writeUTF(pluginManager.messageManager.colorFormat(pluginManager.messageManager.placeHolders(player, ticket, pluginManager.dataManager.getMessages().getString("ticket_commented"))));
                } catch (IOException exception) {
                    exception.printStackTrace();
                }

                out.writeShort(msgbytes.toByteArray().length);
                out.write(msgbytes.toByteArray());
            } catch (IOException e) {
                e.printStackTrace();
            }

            temp_player.sendPluginMessage(this.pluginManager.plugin, "BungeeCord", b.toByteArray());
        }
    }

    /**
     * Same flow as commentTicket but for notes, using the note_* message keys and addNote and
     * getNote in place of their comment counterparts.
     */
    public void noteTicket(Player player, Ticket ticket, String message) {
        // Event
        TicketAddNoteEvent ticketAddNoteEvent = new TicketAddNoteEvent(player, ticket, message);
        Bukkit.getPluginManager().callEvent(ticketAddNoteEvent);
        if (ticketAddNoteEvent.isCancelled()) {
            return;
        }

        // Check if player is null (console)
        Integer note_id = ticket.addNote(player == null ? "Console" : player.getName(), message);
        // The id returned by addNote picks out the note just added, so exactly that note is
        // written to storage.
        pluginManager.dataManager.addNote(ticket.getID(), ticket.getNote(note_id));

        // Send message to noter
        if (player != null) {
            pluginManager.messageManager.messageFromFile(player, player, ticket, "ticket_noted_user");
        } else {
            Bukkit.getConsoleSender().sendMessage(pluginManager.messageManager.colorFormat(pluginManager.messageManager.placeHolders(player, ticket, pluginManager.dataManager.getMessages().getString("ticket_noted_user"))));
        }

        // Send message to all online staff who can receive it
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (p.hasPermission("shadowreports.staff")) {
                // Each online staff member gets ticket_noted; a noter holding the staff permission
                // also got ticket_noted_user above.
                pluginManager.messageManager.messageFromFile(player, p, ticket, "ticket_noted");
            }
        }

        // Notify other servers
        if (this.pluginManager.dataManager.getConfig().getBoolean("bungeecord.enabled")) {
            // The console borrows the first online player to carry the message; with no one online
            // the rest is skipped.
            Player temp_player = player;
            if (temp_player == null) {
                if (Bukkit.getOnlinePlayers().isEmpty()) return; // No players online
                temp_player = (Player)Bukkit.getOnlinePlayers().toArray()[0];
            }
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(b);

            try {
                out.writeUTF("Forward"); // So BungeeCord knows to forward it
                out.writeUTF("ONLINE");
                out.writeUTF("ShadowReportsMsg" + ticket.getID()); // The channel name to check if this your data

                ByteArrayOutputStream msgbytes = new ByteArrayOutputStream();
                DataOutputStream msgout = new DataOutputStream(msgbytes);
                try {
                    msgout.writeUTF(pluginManager.messageManager.colorFormat(pluginManager.messageManager.placeHolders(player, ticket, pluginManager.dataManager.getMessages().getString("ticket_noted"))));
                } catch (IOException exception) {
                    exception.printStackTrace();
                }

                out.writeShort(msgbytes.toByteArray().length);
                out.write(msgbytes.toByteArray());
            } catch (IOException e) {
                e.printStackTrace();
            }

            temp_player.sendPluginMessage(this.pluginManager.plugin, "BungeeCord", b.toByteArray());
        }

    }

    /**
     * Closes a ticket, optionally attaching a closing comment, then informs the closer, the
     * reporter (here or through the proxy), staff and other servers.
     */
    public void closeTicket(Player player, Ticket ticket, String message) {
        // Event
        TicketCloseEvent ticketCloseEvent = new TicketCloseEvent(player, ticket, message);
        Bukkit.getPluginManager().callEvent(ticketCloseEvent);
        if (ticketCloseEvent.isCancelled()) {
            return;
        }

        // Add comment
        if (message != null && !message.equals("")) {
            // Only a non-null, non-empty message becomes a comment. The inner addComment runs
            // first and its id feeds getComment, so the stored entry is the one just created.
            pluginManager.dataManager.addComment(ticket.getID(), ticket.getComment(ticket.addComment((player == null) ? "Console" : player.getName(), message)));
        }

        // Runs before any message below is rendered, so the placeholders are filled from the
        // ticket after the close.
        pluginManager.closeTicket(ticket);

        // Send message to closer
        if (player != null) {
            // The console gets ticket_closed_user as coloured text; players get it through the
            // message file.
            pluginManager.messageManager.messageFromFile(player, player, ticket, "ticket_closed_user");
        } else {
            Bukkit.getConsoleSender().sendMessage(pluginManager.messageManager.colorFormat(pluginManager.messageManager.placeHolders(player, ticket, pluginManager.dataManager.getMessages().getString("ticket_closed_user"))));
        }

        if (ticket.getReporter() != null) {
            // Looks for the reporter among players online on this server. A reporter found here is
            // told directly, and the proxy notice at the end is skipped for them.
            for (Player p : Bukkit.getOnlinePlayers()) {
                if (p.getUniqueId().equals(ticket.getReporter().getUUID())) {
                    // The clickable line runs /shadowreports:ticket read with this ticket's id, so
                    // the reporter can open the closed ticket straight from chat.
                    pluginManager.messageManager.sendClickableMessage(p, ticket, true, "ticket_closed_while_online", "ticket_closed_hovertext", "/shadowreports:ticket read "+ticket.getID());
                    // The reporter was informed, so the next reminder of this ticket is skipped.
                    pluginManager.reminderTask.excempt_ids.add(ticket.getID());
                    // A UUID matches at most one online player, so the search stops at the first
                    // hit.
                    break;
                }
            }
        }

        // Send message to all online staff
        for (Player p : Bukkit.getOnlinePlayers()) {
            // Staff receive ticket_closed regardless of whether they were the closer or the
            // reporter.
            if (p.hasPermission("shadowreports.staff")) {
                pluginManager.messageManager.messageFromFile(player, p, ticket, "ticket_closed");
            }
        }

        // Notify other servers
        if (this.pluginManager.dataManager.getConfig().getBoolean("bungeecord.enabled")) {
            // As in the other actions: use the closer's connection, or borrow the first online
            // player when the console closed the ticket. With nobody online the method returns
            // before the broadcast and the reporter notice.
            Player temp_player = player;
            if (temp_player == null) {
                if (Bukkit.getOnlinePlayers().isEmpty()) return; // No players online
                temp_player = (Player)Bukkit.getOnlinePlayers().toArray()[0];
            }
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(b);

            try {
                out.writeUTF("Forward"); // So BungeeCord knows to forward it
                out.writeUTF("ONLINE");
                out.writeUTF("ShadowReportsMsg" + ticket.getID()); // The channel name to check if this your data

                ByteArrayOutputStream msgbytes = new ByteArrayOutputStream();
                DataOutputStream msgout = new DataOutputStream(msgbytes);
                try {
                    msgout.writeUTF(pluginManager.messageManager.colorFormat(pluginManager.messageManager.placeHolders(player, ticket, pluginManager.dataManager.getMessages().getString("ticket_closed"))));
                } catch (IOException exception) {
                    exception.printStackTrace();
                }

                out.writeShort(msgbytes.toByteArray().length);
                out.write(msgbytes.toByteArray());
            } catch (IOException e) {
                e.printStackTrace();
            }

            // The broadcast goes first. The private notice to an absent reporter below reuses the
            // same buffer and carrier.
            temp_player.sendPluginMessage(this.pluginManager.plugin, "BungeeCord", b.toByteArray());

            // Notify reporter if not online on this server
            if (ticket.getReporter() != null) {
                // A reporter online on this server was already told above, so the method ends
                // without sending the cross-server notice.
                for (Player p : Bukkit.getOnlinePlayers()) {
                    if (p.getUniqueId().equals(ticket.getReporter().getUUID())) {
                        return;
                    }
                }

                try {
                    // The buffer is emptied so the second message starts at byte zero. out still
                    // wraps the same buffer, so its next writes go into the fresh buffer.
                    out.flush();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                b.reset();

                try {
                    // ForwardToPlayer takes a player name in place of a server name, so the proxy
                    // delivers it to whichever server that reporter is on.
                    out.writeUTF("ForwardToPlayer");
                    out.writeUTF(ticket.getReporter().getName());
                    // A separate subchannel prefix, with the ticket id appended, lets receivers
                    // tell a note meant for the reporter from the staff broadcast.
                    out.writeUTF("ShadowReportsReport"+ticket.getID()); // The channel name to check if this your data

                    ByteArrayOutputStream msgbytes = new ByteArrayOutputStream();
                    DataOutputStream msgout = new DataOutputStream(msgbytes);
                    try {
                        msgout.writeUTF(pluginManager.messageManager.colorFormat(pluginManager.messageManager.placeHolders(player, ticket, pluginManager.dataManager.getMessages().getString("ticket_closed_while_online"))));
                    } catch (IOException exception) {
                        exception.printStackTrace();
                    }

                    out.writeShort(msgbytes.toByteArray().length);
                    out.write(msgbytes.toByteArray());
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // Sent over the same carrier as the broadcast; if the reporter is offline
                // everywhere, nothing here stores the notice for later.
                temp_player.sendPluginMessage(this.pluginManager.plugin, "BungeeCord", b.toByteArray());
            }
        }
    }

    /**
     * Entry point for teleporting to a ticket. It fires the event, makes sure a PlayerWorlds world
     * is loaded, and then hands off to executeTeleport.
     */
    public void teleportToTicket(Player player, Ticket ticket, Boolean overrideSafety) {
        // Event
        TicketTeleportEvent ticketTeleportEvent = new TicketTeleportEvent(player, ticket, !overrideSafety);
        // The event is handed the inverse of overrideSafety, so true there means the safety checks
        // will apply.
        Bukkit.getPluginManager().callEvent(ticketTeleportEvent);
        if (ticketTeleportEvent.isCancelled()) {
            return;
        }

        // Check if the world is unloaded (PlayerWorlds)
        PlayerWorlds playerWorldsPlugin = (PlayerWorlds) Bukkit.getServer().getPluginManager().getPlugin("PlayerWorlds");
        // getPlugin returns null when PlayerWorlds is not installed, and the load step is then
        // skipped entirely.
        if (playerWorldsPlugin != null) {
            // Only a PlayerWorlds world whose ticket Location has no World attached counts as
            // unloaded. Ordinary worlds and loaded player worlds go straight to the teleport.
            if (playerWorldsPlugin.isPlayerWorld(ticket.getWorldName()) && ticket.getLocation().getWorld() == null) {
                pluginManager.messageManager.messageFromFile(player, player, null, "loading_world");
                // Loading is requested here, but the ticket's Location still points at no world
                // until the ticket is rebuilt.
                playerWorldsPlugin.loadWorld(ticket.getWorldName());
                // The delay of 20 ticks (one second at the normal rate) gives the world time to
                // load before the ticket is read again.
                Bukkit.getScheduler().scheduleSyncDelayedTask(pluginManager.plugin, new Runnable() {
                    @Override
                    public void run() {
                        // Reloading the ticket builds a fresh Location bound to the now loaded
                        // world. The fresh object is fetched by id and used, not the stale ticket
                        // captured by this closure.
                        pluginManager.loadTicket(ticket.getID());
                        executeTeleport(player, pluginManager.getTicket(ticket.getID()), overrideSafety);
                    }
                }, 20L);
                // Return so the teleport does not also run now with a Location whose world is
                // null; the scheduled task does it instead.
                return;
            }
        }

        // Reached when PlayerWorlds is absent or the world is already usable.
        executeTeleport(player, ticket, overrideSafety);
    }

    /**
     * Does the actual move. A ticket from another server moves the player there through the proxy;
     * a local ticket teleports either directly or through the safe-spot search.
     */
    private void executeTeleport(Player player, Ticket ticket, Boolean overrideSafety) {
        // Compared against this server's own entry in the plugin manager; a ticket created here
        // always holds that entry.
        if (!ticket.getServer().equals(pluginManager.server)) {  // Check if on different server
            // Cross-server teleport needs both bungeecord.teleport and bungeecord.enabled.
            // Otherwise the player is only told the ticket is elsewhere.
            if (pluginManager.dataManager.getConfig().getBoolean("bungeecord.teleport") && pluginManager.dataManager.getConfig().getBoolean("bungeecord.enabled")) {
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(b);

                try {
                    out.writeUTF("Forward"); // So BungeeCord knows to forward it
                    // Forwarded only to the ticket's server, by its proxy name, not broadcast.
                    out.writeUTF(ticket.getServer().getBungeeName());
                    // The "tpo" suffix marks a teleport that ignores safety and "tp" one that
                    // keeps it; the ticket's id follows.
                    out.writeUTF("ShadowReports"+((overrideSafety) ? "tpo" : "tp")+ticket.getID()); // The channel name to check if this your data

                    ByteArrayOutputStream msgbytes = new ByteArrayOutputStream();
                    DataOutputStream msgout = new DataOutputStream(msgbytes);
                    try {
                        // The payload is only the player's name; the target server finds the
                        // ticket from the id in the subchannel and the mode from tp or tpo.
                        msgout.writeUTF(player.getName());
                    } catch (IOException exception) {
                        exception.printStackTrace();
                    }

                    out.writeShort(msgbytes.toByteArray().length);
                    out.write(msgbytes.toByteArray());
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // The request is sent first, over the player's current connection, and the Connect
                // below then moves that same player.
                player.sendPluginMessage(pluginManager.plugin, "BungeeCord", b.toByteArray());
                try {
                    out.flush();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Emptied so the Connect command is not appended after the forward request already
                // sent.
                b.reset();

                try {
                    // The proxy's Connect command switches the player to the named server, the
                    // same one the request was forwarded to.
                    out.writeUTF("Connect");
                    out.writeUTF(ticket.getServer().getBungeeName());
                } catch (IOException e) {
                    e.printStackTrace();
                }

                player.sendPluginMessage(pluginManager.plugin, "BungeeCord", b.toByteArray());
            } else {
                // Sent when either cross-server flag is off; the player stays where they are.
                pluginManager.messageManager.messageFromFile(player, player, ticket, "ticket_on_different_server");
            }
        } else {
            // A local ticket whose world is not loaded cannot be teleported to, so the player is
            // told and nothing moves.
            if (ticket.getLocation().getWorld() == null) {
                pluginManager.messageManager.messageFromFile(player, player, ticket, "invalid_world");
                return;
            }
            // Teleport
            if (overrideSafety || !pluginManager.dataManager.getConfig().getBoolean("safe_teleport.enabled")) {
                // IGNORE SAFETY
                pluginManager.teleportManager.teleport(player, ticket.getLocation().clone().add(0.5, 0, 0.5), ticket);
            } else {
                // Both checks get clones, so whatever they do to the Location they are given
                // cannot change the ticket's stored one. Either check failing sends the player to
                // the search queue.
                if (!pluginManager.teleportManager.isGroundSafe(ticket.getLocation().clone()) || !pluginManager.teleportManager.isPositionSafe(ticket.getLocation().clone())) {
                    pluginManager.messageManager.messageFromFile(player, player, ticket, "ticket_find_save_spot");
                    // The start and target are both the block centre: for a ticket at block (10,
                    // 64, -3) that is (10.5, 64, -2.5). The safe-teleport task works from there.
                    pluginManager.safeTeleportTask.addToQueue(player, ticket.getID(), ticket.getLocation().clone().add(0.5, 0, 0.5), ticket.getLocation().clone().add(0.5, 0, 0.5));
                } else {
                    pluginManager.teleportManager.teleport(player, ticket.getLocation().clone().add(0.5, 0, 0.5), ticket);
                }
            }
        }
    }

    /**
     * Reopens a closed ticket and announces it locally and, optionally, to other servers with the
     * ticket_reopened* messages.
     */
    public void reopenTicket(Player player, Ticket ticket) {
        // Event
        TicketReopenEvent ticketReopenEvent = new TicketReopenEvent(player, ticket);
        Bukkit.getPluginManager().callEvent(ticketReopenEvent);
        if (ticketReopenEvent.isCancelled()) {
            return;
        }

        // The state change happens before the messages, so their placeholders show the reopened
        // ticket.
        pluginManager.reopenTicket(ticket);

        // Send message to player reopening the ticket
        if (player != null) {
            pluginManager.messageManager.messageFromFile(player, player, ticket, "ticket_reopened_user");
        } else {
            Bukkit.getConsoleSender().sendMessage(pluginManager.messageManager.colorFormat(pluginManager.messageManager.placeHolders(player, ticket, pluginManager.dataManager.getMessages().getString("ticket_reopened_user"))));
        }

        // Send message to all online staff
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (p.hasPermission("shadowreports.staff")) {
                pluginManager.messageManager.messageFromFile(player, p, ticket, "ticket_reopened");
            }
        }

        // Notify other servers
        if (this.pluginManager.dataManager.getConfig().getBoolean("bungeecord.enabled")) {
            // The console borrows the first online player as carrier; with nobody online no other
            // server is told.
            Player temp_player = player;
            if (temp_player == null) {
                if (Bukkit.getOnlinePlayers().isEmpty()) return; // No players online
                temp_player = (Player)Bukkit.getOnlinePlayers().toArray()[0];
            }
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(b);

            try {
                out.writeUTF("Forward"); // So BungeeCord knows to forward it
                out.writeUTF("ONLINE");
                out.writeUTF("ShadowReportsMsg" + ticket.getID()); // The channel name to check if this your data

                ByteArrayOutputStream msgbytes = new ByteArrayOutputStream();
                DataOutputStream msgout = new DataOutputStream(msgbytes);
                try {
                    msgout.writeUTF(pluginManager.messageManager.colorFormat(pluginManager.messageManager.placeHolders(player, ticket, pluginManager.dataManager.getMessages().getString("ticket_reopened"))));
                } catch (IOException exception) {
                    exception.printStackTrace();
                }

                out.writeShort(msgbytes.toByteArray().length);
                out.write(msgbytes.toByteArray());
            } catch (IOException e) {
                e.printStackTrace();
            }

            temp_player.sendPluginMessage(this.pluginManager.plugin, "BungeeCord", b.toByteArray());
        }
    }

    /**
     * Creates a ticket from a player or the console. Player reports are checked against the
     * open-ticket limit and for duplicates, and always use the player's own position.
     */
    public void openTicket(Player player, String message, Location location) {
        // The id is fetched before any check or event, so a refused or cancelled report simply
        // leaves it unused here.
        Integer id = pluginManager.dataManager.getavailableID();

        // Player report or console report
        Reporter reporter = null;
        // The limit, duplicate and reporter steps apply only to players; console tickets skip them
        // all and have no reporter.
        if (player != null) {
            // Check if allowed to send tickets
            List<Integer> openTicketIDs = new ArrayList<>();
            // Collects the ids of open tickets this player reported, by scanning every open ticket
            // in the cache.
            for (Integer ticket_id : pluginManager.openTickets) {
                Ticket t = pluginManager.getTicket(ticket_id);
                // Console tickets have no reporter, so they can't belong to this player and are
                // skipped.
                if (t.getReporter() == null) {
                    continue;
                }
                if (t.getReporter().getUUID().equals(player.getUniqueId())) {
                    openTicketIDs.add(ticket_id);
                }
            }
            if (!openTicketIDs.isEmpty()) {
                // With ticket.max at 3, a player who already has 3 open tickets is refused; with
                // 2, the third goes through.
                if (openTicketIDs.size() >= pluginManager.dataManager.getConfig().getInt("ticket.max")) {
                    pluginManager.messageManager.messageFromFile(player, player, null, "max_tickets_reached");
                    return;
                }
                // Duplicate
                if (pluginManager.dataManager.getConfig().getBoolean("ticket.prevent_duplicates")) {
                    // Only this player's own open tickets are compared, so two players may file
                    // the same text.
                    for (Integer i : openTicketIDs) {
                        Ticket t = pluginManager.getTicket(i);
                        // The comparison ignores case, so "Griefing at spawn" and "griefing AT
                        // SPAWN" count as the same report.
                        if (t.getMessage().equalsIgnoreCase(message)) {
                            pluginManager.messageManager.messageFromFile(player, player, null, "ticket_duplicate");
                            return;
                        }
                    }
                }
            }

            // A new Reporter is only registered once the open event has passed, below.
            reporter = pluginManager.reporters.get(player.getUniqueId());
            // A reporter already cached is reused. Otherwise a new one is made from the player's
            // UUID and current name, and registered further down.
            if (reporter == null) {
                reporter = new Reporter(player.getUniqueId(), player.getName());
            }
            // For players the location argument is replaced by where they stand; the clone keeps
            // later changes from touching the player's live Location.
            location = player.getLocation().clone();
        }
        // A console report without a location falls back to 0,0,0 in the server's first world. The
        // rounding below turns x -0.3 into block -1 (floor, not truncation) and yaw 89.6 into 90.
        if (location == null) {
            location = new Location(Bukkit.getWorlds().get(0), 0, 0, 0, 0, 0);
        }
        // Storage keeps the block and whole degrees, so the ticket keeps the same before and after
        // a reload, and a teleport lands on the block centre.
        location = new Location(location.getWorld(), location.getBlockX(), location.getBlockY(), location.getBlockZ(), Math.round(location.getYaw()), Math.round(location.getPitch()));

        // Create Ticket
        Ticket ticket = new Ticket(id, reporter, pluginManager.server, new Date(), location, location.getWorld().getName(), TicketState.OPEN, message, new HashMap<>(), new HashMap<>());

        // Event
        TicketOpenEvent ticketOpenEvent = new TicketOpenEvent(player, ticket, message);
        // The event fires only after the ticket is fully built, so listeners see its id, reporter,
        // location and message; cancelling leaves nothing stored.
        Bukkit.getPluginManager().callEvent(ticketOpenEvent);
        if (ticketOpenEvent.isCancelled()) {
            return;
        }

        // Registration waits until here so a cancelled report leaves no new reporter behind.
        if (reporter != null && !pluginManager.existsReporter(reporter.getUUID())) pluginManager.newReporter(reporter);
        // Stores and caches the ticket before any announcement, so clicking the link below can
        // find it.
        pluginManager.openTicket(ticket);

        // Send to console
        Bukkit.getConsoleSender().sendMessage(pluginManager.messageManager.colorFormat(pluginManager.messageManager.placeHolders(null, ticket, pluginManager.dataManager.getMessages().getString("new_ticket"))));

        // Send message to opener of the ticket
        if (player != null) {
            // The console, as opener, gets ticket_submitted right after the new_ticket line
            // printed above.
            pluginManager.messageManager.messageFromFile(player, player, ticket, "ticket_submitted");
        } else {
            Bukkit.getConsoleSender().sendMessage(pluginManager.messageManager.colorFormat(pluginManager.messageManager.placeHolders(player, ticket, pluginManager.dataManager.getMessages().getString("ticket_submitted"))));
        }

        // Send message to all online staff
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (p.hasPermission("shadowreports.staff")) {
                // Staff get a clickable line that runs /shadowreports:ticket read with the new id.
                pluginManager.messageManager.sendClickableMessage(p, ticket, true, "new_ticket", "new_ticket_hovertext", "/shadowreports:ticket read "+id);
            }
        }

        // Notify other servers
        if (this.pluginManager.dataManager.getConfig().getBoolean("bungeecord.enabled")) {
            // The console borrows the first online player as carrier; with nobody online other
            // servers aren't told of the new ticket.
            Player temp_player = player;
            if (temp_player == null) {
                if (Bukkit.getOnlinePlayers().isEmpty()) return; // No players online
                temp_player = (Player)Bukkit.getOnlinePlayers().toArray()[0];
            }
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(b);

            try {
                out.writeUTF("Forward"); // So BungeeCord knows to forward it
                out.writeUTF("ONLINE");
                // Receivers recognise a new ticket by this prefix followed by the id.
                out.writeUTF("ShadowReportsNew"+id); // The channel name to check if this your data

                ByteArrayOutputStream msgbytes = new ByteArrayOutputStream();
                DataOutputStream msgout = new DataOutputStream(msgbytes);
                try {
                    msgout.writeUTF(pluginManager.messageManager.colorFormat(pluginManager.messageManager.placeHolders(player, ticket, pluginManager.dataManager.getMessages().getString("new_ticket"))));
                } catch (IOException exception) {
                    exception.printStackTrace();
                }

                out.writeShort(msgbytes.toByteArray().length);
                out.write(msgbytes.toByteArray());
            } catch (IOException e) {
                e.printStackTrace();
            }

            temp_player.sendPluginMessage(this.pluginManager.plugin, "BungeeCord", b.toByteArray());
        }
    }

    /**
     * Deletes a comment on a ticket and announces it with the comment_deleted* messages, the same
     * way comments are announced.
     */
    public void deleteCommentTicket(Player player, Ticket ticket, Comment comment) {
        // Event
        TicketDeleteCommentEvent ticketDeleteCommentEvent = new TicketDeleteCommentEvent(player, ticket, comment);
        Bukkit.getPluginManager().callEvent(ticketDeleteCommentEvent);
        if (ticketDeleteCommentEvent.isCancelled()) {
            return;
        }

        // The Comment itself is handed to updateComment afterwards, not removed, so storage
        // receives whatever state delete() set on it.
        comment.delete();
        // Persisted under the ticket's id, which the data manager needs to find the comment's
        // owner.
        pluginManager.dataManager.updateComment(ticket.getID(), comment);

        // Send message to deleter
        if (player != null) {
            pluginManager.messageManager.messageFromFile(player, player, ticket, "comment_deleted_user");
        } else {
            Bukkit.getConsoleSender().sendMessage(pluginManager.messageManager.colorFormat(pluginManager.messageManager.placeHolders(player, ticket, pluginManager.dataManager.getMessages().getString("comment_deleted_user"))));
        }

        // Send message to all online staff who can receive it
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (p.hasPermission("shadowreports.staff")) {
                pluginManager.messageManager.messageFromFile(player, p, ticket, "comment_deleted");
            }
        }

        // Notify other servers
        if (this.pluginManager.dataManager.getConfig().getBoolean("bungeecord.enabled")) {
            Player temp_player = player;
            if (temp_player == null) {
                if (Bukkit.getOnlinePlayers().isEmpty()) return; // No players online
                temp_player = (Player)Bukkit.getOnlinePlayers().toArray()[0];
            }
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(b);

            try {
                out.writeUTF("Forward"); // So BungeeCord knows to forward it
                out.writeUTF("ONLINE");
                out.writeUTF("ShadowReportsMsg" + ticket.getID()); // The channel name to check if this your data

                ByteArrayOutputStream msgbytes = new ByteArrayOutputStream();
                DataOutputStream msgout = new DataOutputStream(msgbytes);
                try {
                    msgout.writeUTF(pluginManager.messageManager.colorFormat(pluginManager.messageManager.placeHolders(player, ticket, pluginManager.dataManager.getMessages().getString("comment_deleted"))));
                } catch (IOException exception) {
                    exception.printStackTrace();
                }

                out.writeShort(msgbytes.toByteArray().length);
                out.write(msgbytes.toByteArray());
            } catch (IOException e) {
                e.printStackTrace();
            }

            temp_player.sendPluginMessage(this.pluginManager.plugin, "BungeeCord", b.toByteArray());
        }
    }

    /**
     * Mirror of deleteCommentTicket for notes, using the note_deleted* messages.
     */
    public void deleteNoteTicket(Player player, Ticket ticket, Note note) {
        // Event
        TicketDeleteNoteEvent ticketDeleteNoteEvent = new TicketDeleteNoteEvent(player, ticket, note);
        Bukkit.getPluginManager().callEvent(ticketDeleteNoteEvent);
        if (ticketDeleteNoteEvent.isCancelled()) {
            return;
        }

        // As with comments, the Note is passed to updateNote after delete(), not removed from
        // storage here.
        note.delete();
        pluginManager.dataManager.updateNote(ticket.getID(), note);

        // Send message to deleter
        if (player != null) {
            pluginManager.messageManager.messageFromFile(player, player, ticket, "note_deleted_user");
        } else {
            Bukkit.getConsoleSender().sendMessage(pluginManager.messageManager.colorFormat(pluginManager.messageManager.placeHolders(player, ticket, pluginManager.dataManager.getMessages().getString("note_deleted_user"))));
        }

        // Send message to all online staff who can receive it
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (p.hasPermission("shadowreports.staff")) {
                pluginManager.messageManager.messageFromFile(player, p, ticket, "note_deleted");
            }
        }

        // Notify other servers
        if (this.pluginManager.dataManager.getConfig().getBoolean("bungeecord.enabled")) {
            Player temp_player = player;
            if (temp_player == null) {
                if (Bukkit.getOnlinePlayers().isEmpty()) return; // No players online
                temp_player = (Player)Bukkit.getOnlinePlayers().toArray()[0];
            }
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(b);

            try {
                out.writeUTF("Forward"); // So BungeeCord knows to forward it
                out.writeUTF("ONLINE");
                out.writeUTF("ShadowReportsMsg" + ticket.getID()); // The channel name to check if this your data

                ByteArrayOutputStream msgbytes = new ByteArrayOutputStream();
                DataOutputStream msgout = new DataOutputStream(msgbytes);
                try {
                    msgout.writeUTF(pluginManager.messageManager.colorFormat(pluginManager.messageManager.placeHolders(player, ticket, pluginManager.dataManager.getMessages().getString("note_deleted"))));
                } catch (IOException exception) {
                    exception.printStackTrace();
                }

                out.writeShort(msgbytes.toByteArray().length);
                out.write(msgbytes.toByteArray());
            } catch (IOException e) {
                e.printStackTrace();
            }

            temp_player.sendPluginMessage(this.pluginManager.plugin, "BungeeCord", b.toByteArray());
        }
    }

    /**
     * Reloads the ticket data for the caller without firing any event or sending messages itself.
     */
    public void synchData(Player player) {
        // data.yml is read again first, so tickets written to it outside the plug-in are loaded.
        if (!pluginManager.dataManager.getConfig().getBoolean("mysql.enabled")) pluginManager.dataManager.reload();
        // Loads in both storage modes; only the file-based mode needs the reload step above first.
        pluginManager.loadData(player);
    }

    /**
     * Reloads config, messages, the database link and every dependent manager, in an order where
     * each step reads what the one before it loaded.
     */
    public void reloadPlugin(Player player) {
        // Event
        TicketReloadEvent ticketReloadEvent = new TicketReloadEvent(player);
        Bukkit.getPluginManager().callEvent(ticketReloadEvent);
        if (ticketReloadEvent.isCancelled()) {
            return;
        }

        // Send message to reloader
        if (player != null) {
            // Sent before the reload, so reload_start comes from the old messages file, while
            // reload_complete below comes from the new one.
            pluginManager.messageManager.messageFromFile(player, player, null, "reload_start");
        } else {
            Bukkit.getConsoleSender().sendMessage(pluginManager.messageManager.colorFormat(pluginManager.messageManager.placeHolders(player, null, pluginManager.dataManager.getMessages().getString("reload_start"))));
        }
        // Must run first: every later step reads the config or messages that this reload brings
        // in.
        pluginManager.dataManager.reload();
        // As on start: a loaded language that differs from the configured one failed to load.
        if (!pluginManager.lang.equals(pluginManager.dataManager.getConfig().getString("language"))) {
            Bukkit.getConsoleSender().sendMessage(pluginManager.messageManager.colorFormat(pluginManager.messageManager.placeHolders(null, null, pluginManager.dataManager.getMessages().getString("language_loading_failed"))));
        }
        // Connection details are loaded before the outdated-structure check and the connect call
        // that depend on them.
        pluginManager.dataManager.loadSQLInfo();
        // The flag is recomputed after every reload, since the new settings may point at a
        // different storage.
        pluginManager.dataOutdated = pluginManager.dataManager.isOutdatedDataStructure();
        // The caller is passed so connection results can be reported to them; null means the
        // console.
        pluginManager.dataManager.connect(player);
        // Reload message manager
        pluginManager.messageManager.load();
        // Reload teleport manager
        pluginManager.teleportManager.load();
        // Reload safe teleport task
        pluginManager.safeTeleportTask.reload();
        // Reload reminder task
        pluginManager.reminderTask.load();

        // The message, teleport, safe-teleport and reminder managers above were all rebuilt from
        // the new config before this confirmation.
        if (player != null) {
            pluginManager.messageManager.messageFromFile(player, player, null, "reload_complete");
        } else {
            Bukkit.getConsoleSender().sendMessage(pluginManager.messageManager.colorFormat(pluginManager.messageManager.placeHolders(player, null, pluginManager.dataManager.getMessages().getString("reload_complete"))));
        }
    }

    /**
     * Deletes all stored data and the in-memory cache, then tells the console, local staff and
     * other servers.
     */
    public void clearData() {
        // Event
        TicketClearDataEvent ticketClearDataEvent = new TicketClearDataEvent();
        Bukkit.getPluginManager().callEvent(ticketClearDataEvent);
        if (ticketClearDataEvent.isCancelled()) {
            return;
        }

        // Storage goes first, then the cache, so nothing remains in memory that storage no longer
        // has.
        pluginManager.dataManager.deleteData();
        // Empties the plug-in's in-memory ticket data, so it matches the storage just deleted.
        pluginManager.clearCache();

        // Send message to console and all online staff
        Bukkit.getConsoleSender().sendMessage(pluginManager.messageManager.colorFormat(pluginManager.messageManager.placeHolders(null, null, pluginManager.dataManager.getMessages().getString("clear_data_user"))));
        // There is no acting player here, so staff messages get null as the actor and null as the
        // ticket.
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (p.hasPermission("shadowreports.staff")) {
                pluginManager.messageManager.messageFromFile(null, p, null, "clear_data");
            }
        }
        // Notify other servers
        if (this.pluginManager.dataManager.getConfig().getBoolean("bungeecord.enabled")) {
            // With no player online there is no connection to carry the message, so other servers
            // are not told of the wipe.
            if (Bukkit.getOnlinePlayers().isEmpty()) return; // No players online
            // No actor exists for this action, so the first online player always carries the
            // message.
            Player player = (Player)Bukkit.getOnlinePlayers().toArray()[0];

            ByteArrayOutputStream b = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(b);

            try {
                out.writeUTF("Forward"); // So BungeeCord knows to forward it
                out.writeUTF("ONLINE");
                // This subchannel has no ticket id after it, since the wipe concerns all tickets
                // rather than one.
                out.writeUTF("ShadowReportsReload"); // The channel name to check if this your data

                ByteArrayOutputStream msgbytes = new ByteArrayOutputStream();
                DataOutputStream msgout = new DataOutputStream(msgbytes);
                try {
                    msgout.writeUTF(pluginManager.messageManager.colorFormat(pluginManager.messageManager.placeHolders(null, null, pluginManager.dataManager.getMessages().getString("clear_data"))));
                } catch (IOException exception) {
                    exception.printStackTrace();
                }

                out.writeShort(msgbytes.toByteArray().length);
                out.write(msgbytes.toByteArray());
            } catch (IOException e) {
                e.printStackTrace();
            }

            player.sendPluginMessage(this.pluginManager.plugin, "BungeeCord", b.toByteArray());
        }
    }
}
