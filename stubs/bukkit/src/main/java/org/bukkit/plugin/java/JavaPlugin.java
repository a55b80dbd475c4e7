// Stand-in for the Bukkit API: only the members ShadowReports and bStats call.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

/** A plug-in's main class; only the stand-in server's JavaPluginLoader can create one. */
public abstract class JavaPlugin implements Plugin {
    private final Server server;
    private final PluginDescriptionFile description;
    private final File dataFolder;
    private final File configFile;
    private final ClassLoader classLoader;
    private final Logger logger;
    boolean enabled;
    private FileConfiguration newConfig;

    public JavaPlugin() {
        JavaPluginLoader.Init init = JavaPluginLoader.PENDING.get();
        if (init == null) {
            throw new IllegalStateException("JavaPlugin requires the server's JavaPluginLoader");
        }
        this.server = init.server();
        this.description = init.description();
        this.dataFolder = init.dataFolder();
        this.configFile = new File(dataFolder, "config.yml");
        this.classLoader = init.classLoader();
        this.logger = new Logger(description.getName(), null) { };
        logger.setParent(server.getLogger());
    }

    @Override
    public final String getName() {
        return description.getName();
    }

    @Override
    public final PluginDescriptionFile getDescription() {
        return description;
    }

    public final File getDataFolder() {
        return dataFolder;
    }

    /** Logs as {@code [<plugin>] <LEVEL>: message} on the server's output. */
    @Override
    public Logger getLogger() {
        return logger;
    }

    public final Server getServer() {
        return server;
    }

    @Override
    public final boolean isEnabled() {
        return enabled;
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    /** The data folder's config.yml, with the plug-in's own config.yml as defaults. */
    public FileConfiguration getConfig() {
        if (newConfig == null) {
            reloadConfig();
        }
        return newConfig;
    }

    public void reloadConfig() {
        YamlConfiguration config = YamlConfiguration.loadConfiguration(configFile);
        InputStream defaults = getResource("config.yml");
        if (defaults != null) {
            config.setDefaults(YamlConfiguration.loadConfiguration(new InputStreamReader(defaults, StandardCharsets.UTF_8)));
        }
        newConfig = config;
    }

    public void saveDefaultConfig() {
        if (!configFile.exists()) {
            saveResource("config.yml", false);
        }
    }

    /** Copies a resource of the plug-in into the data folder; without replace an existing file stays. */
    public void saveResource(String resourcePath, boolean replace) {
        if (resourcePath == null || resourcePath.isEmpty()) {
            throw new IllegalArgumentException("ResourcePath cannot be null or empty");
        }
        resourcePath = resourcePath.replace('\\', '/');
        InputStream in = getResource(resourcePath);
        if (in == null) {
            throw new IllegalArgumentException("The embedded resource '" + resourcePath + "' cannot be found");
        }
        File outFile = new File(dataFolder, resourcePath);
        try (in) {
            if (outFile.exists() && !replace) {
                logger.warning("Could not save " + outFile.getName() + " to " + outFile + " because " + outFile.getName() + " already exists.");
                return;
            }
            Files.createDirectories(outFile.getAbsoluteFile().getParentFile().toPath());
            Files.copy(in, outFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not save " + outFile.getName() + " to " + outFile, e);
        }
    }

    /** The plug-in's resource (from its jar, or the class path), or null. */
    public InputStream getResource(String filename) {
        // With a URLClassLoader this stub calls findResource, which searches only that loader's
        // own URLs and skips the parent loaders, so a file of the same name elsewhere on the class
        // path is not found. Bukkit's JavaPlugin calls getResource on its class loader, which asks
        // the parent loaders first.
        URL url = classLoader instanceof URLClassLoader
                ? ((URLClassLoader) classLoader).findResource(filename) : classLoader.getResource(filename);
        if (url == null) {
            return null;
        }
        try {
            URLConnection connection = url.openConnection();
            connection.setUseCaches(false);
            return connection.getInputStream();
        } catch (IOException e) {
            return null;
        }
    }

    /** The plugin.yml command of this plug-in, by name or as {@code <plugin>:<name>}. */
    public PluginCommand getCommand(String name) {
        String alias = name.toLowerCase(Locale.ENGLISH);
        PluginCommand command = server.getPluginCommand(alias);
        if (command == null || command.getPlugin() != this) {
            command = server.getPluginCommand(getName().toLowerCase(Locale.ENGLISH) + ":" + alias);
        }
        return command != null && command.getPlugin() == this ? command : null;
    }
}
