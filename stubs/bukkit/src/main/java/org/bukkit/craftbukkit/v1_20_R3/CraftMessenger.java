// Stand-in server: plug-in message channels. BungeeCord is not rebuilt: messages a plug-in sends
// on the BungeeCord channel are printed decoded, and the console line "bungee" delivers one.
package org.bukkit.craftbukkit.v1_20_R3;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.plugin.messaging.PluginMessageListener;

public class CraftMessenger implements Messenger {
    private record Channel(Plugin plugin, String name, PluginMessageListener listener) {
    }

    private final CraftServer server;
    private final List<Channel> outgoing = new CopyOnWriteArrayList<>();
    private final List<Channel> incoming = new CopyOnWriteArrayList<>();

    CraftMessenger(CraftServer server) {
        this.server = server;
    }

    @Override
    public void registerOutgoingPluginChannel(Plugin plugin, String channel) {
        outgoing.add(new Channel(plugin, channel, null));
    }

    @Override
    public void registerIncomingPluginChannel(Plugin plugin, String channel, PluginMessageListener listener) {
        incoming.add(new Channel(plugin, channel, listener));
    }

    void unregister(Plugin plugin) {
        outgoing.removeIf(channel -> channel.plugin() == plugin);
        incoming.removeIf(channel -> channel.plugin() == plugin);
    }

    /** A message a plug-in sends through a player: printed, decoded on the BungeeCord channel. */
    void send(Plugin source, Player player, String channel, byte[] message) {
        if (outgoing.stream().noneMatch(c -> c.plugin() == source && c.name().equals(channel))) {
            throw new IllegalArgumentException("Plugin " + source.getName()
                    + " tried to send a message through the unregistered channel '" + channel + "'");
        }
        if (channel.equals("BungeeCord") || channel.equals("bungeecord:main")) {
            server.print("[BungeeCord] " + player.getName() + ": " + decode(message));
        } else {
            server.print("[PluginMessage] " + player.getName() + ": " + channel + " <" + message.length + " bytes>");
        }
    }

    /** Sub-command, then for Forward/ForwardToPlayer target, sub-channel and payload; for Connect the server. */
    private static String decode(byte[] message) {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(message));
        try {
            StringBuilder out = new StringBuilder(in.readUTF());
            String sub = out.toString();
            if (sub.equals("Forward") || sub.equals("ForwardToPlayer")) {
                out.append(' ').append(in.readUTF()).append(' ').append(in.readUTF());
                byte[] payload = in.readNBytes(in.readUnsignedShort());
                out.append(' ').append(payloadText(payload));
            } else {
                while (in.available() > 0) {
                    out.append(' ').append(in.readUTF());
                }
            }
            return out.toString();
        } catch (IOException e) {
            return "<undecodable message of " + message.length + " bytes>";
        }
    }

    /** The UTF string the payload holds, quoted (line breaks shown as \n), else its size. */
    private static String payloadText(byte[] payload) {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(payload));
            String text = in.readUTF();
            if (in.available() == 0) {
                return "\"" + text.replace("\n", "\\n") + "\"";
            }
        } catch (IOException e) {
            // not a single UTF string
        }
        return "<" + payload.length + " bytes>";
    }

    /** Hands an incoming message to the listeners of the channel, as the proxy would through player. */
    void deliver(String channel, Player player, byte[] message) {
        for (Channel registered : incoming) {
            if (!registered.name().equals(channel) || !registered.plugin().isEnabled()) {
                continue;
            }
            try {
                registered.listener().onPluginMessageReceived(channel, player, message);
            } catch (Throwable e) {
                server.getLogger().log(Level.SEVERE, "Could not pass incoming plugin message to "
                        + registered.plugin().getDescription().getFullName(), e);
            }
        }
    }
}
