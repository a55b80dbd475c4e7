// Stand-in for the Bukkit API: creates, enables and disables JavaPlugins for the stand-in server.
package org.bukkit.plugin.java;

import java.io.File;
import java.util.logging.Level;

import org.bukkit.Server;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public final class JavaPluginLoader {
    record Init(Server server, PluginDescriptionFile description, File dataFolder, ClassLoader classLoader) {
    }

    static final ThreadLocal<Init> PENDING = new ThreadLocal<>();

    private JavaPluginLoader() {
    }

    /** Creates the plug-in's main class; resources come from the class loader. */
    public static JavaPlugin loadPlugin(Server server, PluginDescriptionFile description, File dataFolder,
            ClassLoader classLoader) throws ReflectiveOperationException {
        Class<? extends JavaPlugin> main = Class.forName(description.getMain(), true, classLoader).asSubclass(JavaPlugin.class);
        PENDING.set(new Init(server, description, dataFolder, classLoader));
        try {
            return main.getDeclaredConstructor().newInstance();
        } finally {
            PENDING.remove();
        }
    }

    /** Marks the plug-in enabled and calls onEnable; a plug-in that throws is logged and disabled. */
    public static void enablePlugin(Plugin plugin) {
        JavaPlugin javaPlugin = (JavaPlugin) plugin;
        if (javaPlugin.enabled) {
            return;
        }
        javaPlugin.enabled = true;
        try {
            javaPlugin.onEnable();
        } catch (Throwable e) {
            javaPlugin.getServer().getLogger().log(Level.SEVERE, "Error occurred while enabling "
                    + plugin.getDescription().getFullName() + " (Is it up to date?)", e);
            javaPlugin.enabled = false;
        }
    }

    /** Calls onDisable and marks the plug-in disabled. */
    public static void disablePlugin(Plugin plugin) {
        JavaPlugin javaPlugin = (JavaPlugin) plugin;
        if (!javaPlugin.enabled) {
            return;
        }
        try {
            javaPlugin.onDisable();
        } catch (Throwable e) {
            javaPlugin.getServer().getLogger().log(Level.SEVERE, "Error occurred while disabling "
                    + plugin.getDescription().getFullName(), e);
        }
        javaPlugin.enabled = false;
    }
}
