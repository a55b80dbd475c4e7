// Stand-in for the Bukkit API: only the members ShadowReports and bStats call.
package org.bukkit.command;

import java.util.List;

public abstract class Command {
    private final String name;
    private String usage = "";

    protected Command(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getUsage() {
        return usage;
    }

    public Command setUsage(String usage) {
        this.usage = usage == null ? "" : usage;
        return this;
    }

    /** Runs the command; false means it was used wrongly. */
    public abstract boolean execute(CommandSender sender, String commandLabel, String[] args);

    /** Completions for the last argument; null lets the server offer player names. */
    public abstract List<String> tabComplete(CommandSender sender, String alias, String[] args);
}
