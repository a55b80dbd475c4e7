// Stand-in server: a player. What an online player is sent is printed as "[<name>] <text>"; what a
// player who has quit is sent is dropped.
package org.bukkit.craftbukkit.v1_20_R3;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.hover.content.Content;
import net.md_5.bungee.api.chat.hover.content.Text;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public class CraftPlayer implements Player {
    private final CraftServer server;
    private final String name;
    private final UUID uuid;
    private final boolean op;
    private final Set<String> granted;
    private volatile Location location;
    private final Spigot spigot = new Spigot() {
        @Override
        public void sendMessage(BaseComponent... components) {
            if (!server.isOnline(CraftPlayer.this)) {
                return;
            }
            StringBuilder events = new StringBuilder();
            for (BaseComponent component : components) {
                describeEvents(component, events);
            }
            server.print(CraftServer.stripColor(BaseComponent.toPlainText(components)) + events, "[" + name + "] ");
        }
    };

    CraftPlayer(CraftServer server, String name, boolean op, Set<String> granted, Location location) {
        this.server = server;
        this.name = name;
        this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        this.op = op;
        this.granted = granted;
        this.location = location;
    }

    /** " [click ACTION: value]" and " [hover: text]" of the component and of its extras, in order. */
    private static void describeEvents(BaseComponent component, StringBuilder out) {
        ClickEvent click = component.getClickEvent();
        if (click != null) {
            out.append(" [click ").append(click.getAction()).append(": ").append(click.getValue()).append(']');
        }
        HoverEvent hover = component.getHoverEvent();
        if (hover != null) {
            StringBuilder text = new StringBuilder();
            for (Content content : hover.getContents()) {
                Object value = content instanceof Text ? ((Text) content).getValue() : content;
                text.append(value instanceof BaseComponent[] ? BaseComponent.toPlainText((BaseComponent[]) value) : String.valueOf(value));
            }
            out.append(" [hover: ").append(CraftServer.stripColor(text.toString()).replace("\n", "\\n")).append(']');
        }
        if (component.getExtra() != null) {
            for (BaseComponent extra : component.getExtra()) {
                describeEvents(extra, out);
            }
        }
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDisplayName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    @Override
    public boolean isOp() {
        return op;
    }

    /** Granted, else the plugin.yml default of the permission (ops only when it is not declared). */
    @Override
    public boolean hasPermission(String permission) {
        String key = permission.toLowerCase(Locale.ENGLISH);
        if (granted.contains(key)) {
            return true;
        }
        String def = server.getPermissionDefault(key);
        if (def == null) {
            return op;
        }
        return switch (def) {
            case "true" -> true;
            case "false" -> false;
            case "notop" -> !op;
            default -> op;
        };
    }

    @Override
    public void sendMessage(String message) {
        if (server.isOnline(this)) {
            server.print(CraftServer.stripColor(message), "[" + name + "] ");
        }
    }

    @Override
    public Location getLocation() {
        return location.clone();
    }

    void setLocation(Location location) {
        this.location = location.clone();
    }

    @Override
    public boolean teleport(Location target) {
        if (!server.isOnline(this)) {
            return false;
        }
        if (target.getWorld() == null || server.getWorld(target.getWorld().getName()) != target.getWorld()) {
            throw new IllegalArgumentException("The location's world is not loaded");
        }
        // Teleports without firing a PlayerTeleportEvent, so no listener can cancel or change the
        // move, and the result is true whenever the player is online. Bukkit fires that event
        // first and returns false when it is cancelled.
        location = target.clone();
        server.print("[" + name + "] teleported to " + target.getWorld().getName() + " " + target.getX() + " "
                + target.getY() + " " + target.getZ());
        return true;
    }

    @Override
    public void sendPluginMessage(Plugin source, String channel, byte[] message) {
        if (server.isOnline(this)) {
            server.getMessenger().send(source, this, channel, message);
        }
    }

    @Override
    public Spigot spigot() {
        return spigot;
    }

    @Override
    public String toString() {
        return "CraftPlayer{name=" + name + "}";
    }
}
