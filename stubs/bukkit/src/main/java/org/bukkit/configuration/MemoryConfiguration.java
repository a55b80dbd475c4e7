// Stand-in for the Bukkit API: only the members ShadowReports and bStats call.
package org.bukkit.configuration;

public class MemoryConfiguration extends MemorySection implements Configuration {
    private Configuration defaults;
    protected ConfigurationOptions options;

    public MemoryConfiguration() {
    }

    @Override
    public void setDefaults(Configuration defaults) {
        // Null clears the defaults in this stub, while Bukkit rejects null.
        this.defaults = defaults;
    }

    @Override
    public Configuration getDefaults() {
        return defaults;
    }

    @Override
    public ConfigurationOptions options() {
        if (options == null) {
            options = new ConfigurationOptions();
        }
        return options;
    }
}
