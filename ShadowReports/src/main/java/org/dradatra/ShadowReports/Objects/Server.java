package org.dradatra.ShadowReports.Objects;

/**
 * A server of the network: its BungeeCord name and its configured unique name.
 */
public class Server {

    private String bungee;
    private String server;

    public Server(String bungee, String server) {
        this.bungee = bungee;
        this.server = server;
    }

    public String getBungeeName() {
        return bungee;
    }

    public String getServerName() {
        return server;
    }

    public void setServerName(String server) {
        this.server = server;
    }

}
