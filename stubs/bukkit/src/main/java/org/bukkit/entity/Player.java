// Stand-in for the Bukkit API: only the members ShadowReports and bStats call.
package org.bukkit.entity;

import java.util.UUID;

import net.md_5.bungee.api.chat.BaseComponent;
import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;

public interface Player extends CommandSender {
    String getDisplayName();

    UUID getUniqueId();

    Location getLocation();

    boolean teleport(Location location);

    void sendPluginMessage(Plugin source, String channel, byte[] message);

    Spigot spigot();

    class Spigot {
        public void sendMessage(BaseComponent... components) {
            throw new UnsupportedOperationException("Not supported yet.");
        }
    }
}
