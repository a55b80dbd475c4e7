/*
 * Manages one JDBC connection to a MySQL database, built from the details stored by setInfo, which
 * therefore must run before connect. connect does its work in an asynchronous Bukkit task and
 * reports progress to the console and, when one is given, to a player. After connecting it checks
 * whether the stored data structure is outdated, then either creates the table and loads the data
 * or prints a warning. isConnected, connect and disconnect share the connection field.
 */
package org.dradatra.ShadowReports.SQL;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.dradatra.ShadowReports.Managers.PluginManager;

public class MySQL {

    private final PluginManager pluginManager;
    private String host;
    private String port;
    private String database;
    private String username;
    private String password;
    /**
     * Stays false until setInfo supplies a value, which goes straight into the useSSL URL
     * parameter.
     */
    private Boolean SSL = false;
    /**
     * Null until connect succeeds; isConnected treats null as not connected.
     */
    private Connection connection;

    public MySQL(PluginManager pluginManager) {
        this.pluginManager = pluginManager;
    }

    /**
     * Connection details
     */
    public void setInfo(String host, String port, String database, String username, String password, Boolean SSL) {
        this.host = host;
        this.port = port;
        this.database = database;
        this.username = username;
        this.password = password;
        this.SSL = SSL;
    }

    /**
     * Whether a connection exists and is still open
     */
    public boolean isConnected() {
        if (connection == null) {
            return false;
        }
        try {
            // A closed connection counts as disconnected, and an error during the check also gives
            // false after the stack trace is printed.
            return !connection.isClosed();
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Connect to a MySQL database
     */
    public void connect(Player player) {
        // Runs off the main server thread, so opening the connection does not block it.
        Bukkit.getScheduler().runTaskAsynchronously(pluginManager.plugin, new Runnable() {
            @Override
            public void run() {
                Bukkit.getConsoleSender().sendMessage(pluginManager.messageManager.colorFormat(pluginManager.messageManager.placeHolders(null, null, pluginManager.dataManager.getMessages().getString("database_connecting"))));
                // The player may be null, and then only the console is told.
                if (player != null) {
                    pluginManager.messageManager.messageFromFile(player, player, null, "database_connecting");
                }
                try {
                    // An already open connection is kept, so a second call to connect does not
                    // open another one.
                    if (!isConnected()) {
                        connection = DriverManager.getConnection("jdbc:mysql://" + host + ":" + port + "/" + database + "?useSSL=" + SSL, username, password);
                    }
                } catch (SQLException e) {
                    Bukkit.getConsoleSender().sendMessage(pluginManager.messageManager.colorFormat(pluginManager.messageManager.placeHolders(null, null, pluginManager.dataManager.getMessages().getString("database_connection_failed"))));
                    if (player != null) {
                        // Staff get the no_connection_staff message and everyone else gets
                        // no_connection_player.
                        pluginManager.messageManager.messageFromFile(player, player, null, (player.hasPermission("shadowreports.staff") ? "no_connection_staff" : "no_connection_player"));
                    }
                    return;
                }
                if (isConnected()) {
                    Bukkit.getConsoleSender().sendMessage(pluginManager.messageManager.colorFormat(pluginManager.messageManager.placeHolders(null, null, pluginManager.dataManager.getMessages().getString("database_connection_success"))));
                    if (player != null) {
                        pluginManager.messageManager.messageFromFile(player, player, null, "database_connection_success");
                    }
                    // Stored on pluginManager; when it is true, no table is created and nothing is
                    // loaded.
                    pluginManager.dataOutdated = pluginManager.dataManager.isOutdatedDataStructure();
                    if (!pluginManager.dataOutdated) {
                        pluginManager.dataManager.createTable();
                        // Load everything into the server memory
                        pluginManager.loadData(player);
                    } else {
                        Bukkit.getConsoleSender().sendMessage(pluginManager.messageManager.colorFormat(
                                pluginManager.messageManager.getHeaderConsole() + "&7\n"
                                        + pluginManager.dataManager.getMessages().getString("data_outdated") + "&7\n"
                                        + pluginManager.messageManager.getFooterConsole()
                        )
                        );
                    }
                }
            }
        });
    }

    /**
     * Disconnect from a MySQL database
     */
    public void disconnect() {
        // Does nothing without an open connection; after closing, the field keeps the closed
        // Connection, which isConnected then reports as not connected.
        if (isConnected()) {
            try {
                connection.close();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Getters
     */
    public Connection getConnection() {
        return connection;
    }
}
