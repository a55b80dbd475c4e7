package org.dradatra.ShadowReports.Objects;

import java.util.UUID;

/**
 * A player who opened a ticket: the UUID stays, the name follows the player's current name.
 */
public class Reporter {

    private UUID uuid;
    private String name;

    public Reporter(UUID uuid, String name) {
        this.uuid = uuid;
        this.name = name;
    }

    public UUID getUUID() {
        return uuid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

}
