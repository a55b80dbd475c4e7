// Stand-in for the Bukkit API: only the members ShadowReports and bStats call.
package org.bukkit.configuration.file;

import org.bukkit.configuration.ConfigurationOptions;

public class YamlConfigurationOptions extends ConfigurationOptions {
    private String header;

    protected YamlConfigurationOptions() {
    }

    @Override
    public YamlConfigurationOptions copyDefaults(boolean value) {
        super.copyDefaults(value);
        return this;
    }

    /** The comment written at the top of a saved file, or null. */
    public String header() {
        return header;
    }

    public YamlConfigurationOptions header(String value) {
        header = value;
        return this;
    }
}
