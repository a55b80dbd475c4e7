package org.dradatra.ShadowReports.Data;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Reads the version published for a Spigot resource. The address the resource id is appended to
 * comes from the system property shadowreports.updateUrl, by default Spigot's legacy update
 * address.
 */
public class UpdateChecker {

    private final JavaPlugin plugin;
    private final int resourceId;

    public UpdateChecker(JavaPlugin plugin, int resourceId) {
        this.plugin = plugin;
        this.resourceId = resourceId;
    }

    /**
     * Reads off the main thread and hands the published version to the consumer. A failed read
     * is only logged, and the consumer is not called.
     */
    public void getVersion(final Consumer<String> consumer) {
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            String address = System.getProperty("shadowreports.updateUrl", "https://api.spigotmc.org/legacy/update.php?resource=") + resourceId;
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(new URL(address).openStream(), StandardCharsets.UTF_8))) {
                String version = reader.readLine();
                if (version != null) {
                    consumer.accept(version.trim());
                }
            } catch (IOException e) {
                plugin.getLogger().info("Unable to check for updates: " + e.getMessage());
            }
        });
    }
}
