// Stand-in for the Bukkit API: only the members ShadowReports and bStats call.
package org.bukkit.configuration;

public class ConfigurationOptions {
    private boolean copyDefaults;

    protected ConfigurationOptions() {
    }

    /** Whether default values count as set: getKeys, isSet and save then include them. */
    public boolean copyDefaults() {
        return copyDefaults;
    }

    public ConfigurationOptions copyDefaults(boolean value) {
        copyDefaults = value;
        return this;
    }
}
