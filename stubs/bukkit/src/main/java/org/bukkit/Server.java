// Stand-in for the Bukkit API: only the members ShadowReports and bStats call.
package org.bukkit;

import java.util.Collection;
import java.util.List;
import java.util.logging.Logger;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {
    String getName();

    String getVersion();

    boolean getOnlineMode();

    Logger getLogger();

    /** bStats looks this method up by reflection and expects the return type Collection. */
    Collection<? extends Player> getOnlinePlayers();

    Player getPlayer(String name);

    World getWorld(String name);

    List<World> getWorlds();

    PluginManager getPluginManager();

    BukkitScheduler getScheduler();

    Messenger getMessenger();

    ConsoleCommandSender getConsoleSender();

    PluginCommand getPluginCommand(String name);

    boolean dispatchCommand(CommandSender sender, String commandLine);
}
