// Stand-in for the Bukkit API: only the members ShadowReports and bStats call.
package org.bukkit.command;

public interface CommandSender {
    String getName();

    void sendMessage(String message);

    boolean hasPermission(String name);

    boolean isOp();
}
