// Stand-in for the Bukkit API: only the members ShadowReports and bStats call.
package org.bukkit.command;

public interface ConsoleCommandSender extends CommandSender {
}
