// Stand-in for the Bukkit API: only the members ShadowReports and bStats call.
package org.bukkit.plugin;

import java.util.logging.Logger;

public interface Plugin {
    String getName();

    PluginDescriptionFile getDescription();

    Logger getLogger();

    boolean isEnabled();
}
