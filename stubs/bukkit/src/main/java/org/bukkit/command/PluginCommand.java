// Stand-in for the Bukkit API: only the members ShadowReports and bStats call.
package org.bukkit.command;

import java.util.List;

import org.bukkit.plugin.Plugin;

/**
 * Unlike Bukkit, the executor here starts null instead of being the owning plugin, and no
 * permission is tested. Failures throw IllegalStateException or pass through unwrapped, not as a
 * CommandException.
 */
public class PluginCommand extends Command {
    private final Plugin owningPlugin;
    private CommandExecutor executor;
    private TabCompleter completer;

    protected PluginCommand(String name, Plugin owner) {
        super(name);
        this.owningPlugin = owner;
    }

    public Plugin getPlugin() {
        return owningPlugin;
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public void setTabCompleter(TabCompleter completer) {
        this.completer = completer;
    }

    @Override
    public boolean execute(CommandSender sender, String commandLabel, String[] args) {
        if (!owningPlugin.isEnabled()) {
            throw new IllegalStateException("Cannot execute command '" + commandLabel + "' in plugin "
                    + owningPlugin.getName() + " - plugin is disabled.");
        }
        boolean done = executor != null && executor.onCommand(sender, this, commandLabel, args);
        if (!done && !getUsage().isEmpty()) {
            for (String line : getUsage().replace("<command>", commandLabel).split("\n")) {
                sender.sendMessage(line);
            }
        }
        return done;
    }

    @Override
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        TabCompleter tab = completer;
        if (tab == null && executor instanceof TabCompleter) {
            tab = (TabCompleter) executor;
        }
        return tab == null ? null : tab.onTabComplete(sender, this, alias, args);
    }
}
