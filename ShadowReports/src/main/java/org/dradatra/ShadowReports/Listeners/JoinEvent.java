package org.dradatra.ShadowReports.Listeners;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.dradatra.ShadowReports.Data.UpdateChecker;
import org.dradatra.ShadowReports.Managers.PluginManager;
import org.dradatra.ShadowReports.Objects.Reporter;
import org.dradatra.ShadowReports.Objects.Ticket;

/**
 * Join handling depends on state. Without a connection, staff only get a notice. With outdated
 * data, staff only get a warning. Otherwise data is refreshed or checked for the joiner.
 */
public class JoinEvent implements Listener {

    //  -------------------------------------- Class Attributes --------------------------------------
    /** The plugin manager to get all data  */
    private final PluginManager pluginManager;

    //  --------------------------------------- Class Methods ---------------------------------------
    /**
     * Constructor for the event
     * @param pluginManager the plugin manager
     */
    public JoinEvent(PluginManager pluginManager) {
        this.pluginManager = pluginManager;
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();

        // The connection is checked first, so an outdated-data warning is never shown while
        // disconnected.
        if(!pluginManager.dataManager.isConnected()) {
            if (player.hasPermission("shadowreports.staff")) {
                pluginManager.messageManager.messageFromFile(player, player, null, "no_connection_staff");
            }

        } else if(pluginManager.dataOutdated) {
            if (player.hasPermission("shadowreports.staff")) {
                pluginManager.messageManager.message(null, player, null, pluginManager.messageManager.getHeader());
                pluginManager.messageManager.messageFromFile(null, player, null, "data_outdated");
                pluginManager.messageManager.message(null, player, null, pluginManager.messageManager.getFooter());
            }
        } else {
            // ---------------------------------- Getting most recent plugin version ----------------------------------
            if (player.hasPermission("shadowreports.staff")) {
                // The version check runs only for staff, and only when connected with current
                // data.
                new UpdateChecker(pluginManager.plugin, pluginManager.plugin.pluginID_Spigot).getVersion(version -> {
                    if (!pluginManager.plugin.getDescription().getVersion().equals(version)) {
                        pluginManager.messageManager.message(player, player, null, pluginManager.messageManager.getHeader() + "&7\n" + pluginManager.dataManager.getMessages().getString("version_outdated") + "&7\n" + pluginManager.messageManager.getFooter());
                    }
                });
            }

            // with 1 player online, the one who joins is the only one
            if (Bukkit.getOnlinePlayers().size() <= 1) {
                afterEmptyServer(player);
            } else {
                // ------------------------------------ Player changed name -------------------------------------
                updateReporter(player);

                // --------------------------------- Information about ticket --------------------------------
                checkReportTickets(player);
            }
        }
    }

    /**
     * When a player joins an empty server, data needs to be updated
     * @param player the player who just joins the empty server
     */
    private void afterEmptyServer(Player player) {
        // everything needs to be refreshed (all tickets and reporters). loadData runs off the main
        // thread; the reporter update and ticket check run after the reload in its task, so they
        // see the reloaded data.
        pluginManager.loadData(null, new Runnable() {
            @Override
            public void run() {
                updateReporter(player);
                checkReportTickets(player);
            }
        });
    }

    /**
     * Updates name of player if he is saved.
     * @param player the player who joins
     */
    private void updateReporter(Player player) {
        Reporter reporter = pluginManager.reporters.get(player.getUniqueId());
        // Storage is written only when the name actually changed. Players with no stored reporter
        // are skipped.
        if(reporter != null && !reporter.getName().equals(player.getName())) {
            reporter.setName(player.getName());
            pluginManager.dataManager.updateReporter(reporter);
        }
    }

    /**
     * Finds out if the joined player has tickets, which are marked as report.
     * @param player joined player
     */
    private void checkReportTickets(Player player) {
        Reporter reporter = pluginManager.reporters.get(player.getUniqueId());
        for (Integer id : pluginManager.reportTickets) {
            // Every id in reportTickets is expected to be present in tickets; otherwise ticket is
            // null here.
            Ticket ticket = pluginManager.tickets.get(id);
            // Each matching ticket gets its own clickable notice, so a reporter with several
            // tickets receives several messages.
            if (ticket.getReporter() != null && ticket.getReporter().equals(reporter)) {
                pluginManager.messageManager.sendClickableMessage(player,
                        ticket,
                        true,
                        "ticket_closed_while_offline",
                        "ticket_closed_hovertext",
                        "/shadowreports:ticket read " + id);
            }
        }
    }
}
