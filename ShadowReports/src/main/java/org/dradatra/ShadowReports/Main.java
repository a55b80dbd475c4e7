/*
 * Starts and stops the plugin. onEnable builds the PluginManager first, since every later step
 * reads from it. It then warns on the console when the loaded language differs from the configured
 * one, sets up bStats with a language chart, starts an update check, registers the ticket command,
 * tab completer and join listener, and opens the BungeeCord channel in both directions. onDisable
 * hands cleanup to the manager.
 */
package org.dradatra.ShadowReports;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;
import org.dradatra.ShadowReports.Commands.TicketCommand;
import org.dradatra.ShadowReports.Data.Metrics;
import org.dradatra.ShadowReports.Data.UpdateChecker;
import org.dradatra.ShadowReports.Listeners.JoinEvent;
import org.dradatra.ShadowReports.Managers.PluginManager;
import org.dradatra.ShadowReports.TabCompleters.TicketTab;

public class Main extends JavaPlugin {

    /** Plugin ID assigned by bStats */
    private final int pluginID_bStat = 17770;
    /** Plugin ID assigned by SpigotMC */
    public final int pluginID_Spigot = 108112;
    /** The main plugin manager */
    private PluginManager pluginManager;

    @Override
    public void onEnable() {
        pluginManager = new PluginManager(this);

        // pluginManager.lang holds the language actually loaded; when it differs from the config
        // value, the language_loading_failed message goes to the console.
        if(!pluginManager.lang.equals(pluginManager.dataManager.getConfig().getString("language"))) {
            Bukkit.getConsoleSender().sendMessage(pluginManager.messageManager.colorFormat(pluginManager.messageManager.placeHolders(null, null, pluginManager.dataManager.getMessages().getString("language_loading_failed"))));
        }

        // ---------------------------------- bStat Loading -------------------------------------
        Metrics metrics = new Metrics(this, pluginID_bStat);
        metrics.addCustomChart(new Metrics.SimplePie("language", () -> pluginManager.lang));

        // ------------------------------ Spigot version checker --------------------------------
        new UpdateChecker(this, pluginID_Spigot).getVersion(version -> {
            // Any mismatch with the fetched version, not only an older local one, prints the
            // outdated notice; the check reports back through this callback.
            if (!this.getDescription().getVersion().equals(version)) {
                Bukkit.getConsoleSender().sendMessage(pluginManager.messageManager.colorFormat(pluginManager.messageManager.getHeaderConsole() + "&7\n" + pluginManager.dataManager.getMessages().getString("version_outdated") + "&7\n" + pluginManager.messageManager.getFooterConsole()));
            }
        });

        // -------------------------- Command and event registration ----------------------------
        getCommand("ticket").setExecutor(new TicketCommand(pluginManager));
        getCommand("ticket").setTabCompleter(new TicketTab(pluginManager));
        getServer().getPluginManager().registerEvents(new JoinEvent(pluginManager), this);

        // ------------------------------- Bungee Message channel -------------------------------
        getServer().getMessenger().registerOutgoingPluginChannel(this, "BungeeCord");
        // Incoming messages go to the manager's own listener instance rather than to a new one.
        getServer().getMessenger().registerIncomingPluginChannel(this, "BungeeCord", pluginManager.incomingPluginMessages);
    }

    @Override
    public void onDisable() {
        pluginManager.cleanup();
    }
}
