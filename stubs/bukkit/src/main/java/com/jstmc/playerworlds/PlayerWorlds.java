// Stand-in for the PlayerWorlds plug-in: only the members ShadowReports calls. The stand-in server
// installs it as the plug-in "PlayerWorlds"; its worlds are those made with "world create <name> player".
package com.jstmc.playerworlds;

import org.bukkit.craftbukkit.v1_20_R3.CraftServer;
import org.bukkit.plugin.java.JavaPlugin;

public class PlayerWorlds extends JavaPlugin {
    public boolean isPlayerWorld(String worldName) {
        return ((CraftServer) getServer()).isPlayerWorld(worldName);
    }

    /** Loads one of its worlds that is not loaded. */
    public void loadWorld(String worldName) {
        if (isPlayerWorld(worldName) && getServer().getWorld(worldName) == null) {
            ((CraftServer) getServer()).loadWorld(worldName);
            getLogger().info("Loaded world " + worldName);
        }
    }
}
