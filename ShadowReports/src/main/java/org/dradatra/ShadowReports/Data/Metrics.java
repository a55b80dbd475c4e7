package org.dradatra.ShadowReports.Data;

import java.util.concurrent.Callable;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * bStats metrics for this plug-in, on the bstats-bukkit library that is shaded into the jar.
 */
public class Metrics extends org.bstats.bukkit.Metrics {

    public Metrics(JavaPlugin plugin, int serviceId) {
        super(plugin, serviceId);
    }

    /**
     * A pie chart whose value the callable gives each time the data is collected.
     */
    public static class SimplePie extends org.bstats.charts.SimplePie {

        public SimplePie(String chartId, Callable<String> callable) {
            super(chartId, callable);
        }
    }
}
