// Stand-in server: the plug-in list and the event bus (listeners found by their @EventHandler
// methods and called, in the order they were registered, for every event their parameter accepts).
package org.bukkit.craftbukkit.v1_20_R3;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;

public class CraftPluginManager implements PluginManager {
    private record Registration(Plugin plugin, Listener listener, Method method, Class<?> type) {
    }

    private final CraftServer server;
    final List<Plugin> plugins = new CopyOnWriteArrayList<>();
    private final List<Registration> registrations = new CopyOnWriteArrayList<>();

    CraftPluginManager(CraftServer server) {
        this.server = server;
    }

    @Override
    public Plugin getPlugin(String name) {
        for (Plugin plugin : plugins) {
            if (plugin.getName().equals(name)) {
                return plugin;
            }
        }
        return null;
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        if (!plugin.isEnabled()) {
            // This stub throws IllegalStateException for a disabled plug-in, where Bukkit throws
            // IllegalPluginAccessException.
            throw new IllegalStateException("Plugin attempted to register " + listener + " while not enabled");
        }
        Method[] methods = listener.getClass().getMethods();
        Arrays.sort(methods, Comparator.comparing(Method::getName));
        for (Method method : methods) {
            if (!method.isAnnotationPresent(EventHandler.class) || method.isBridge() || method.isSynthetic()) {
                continue;
            }
            Class<?>[] parameters = method.getParameterTypes();
            if (parameters.length != 1 || !Event.class.isAssignableFrom(parameters[0])) {
                server.getLogger().severe(plugin.getDescription().getFullName()
                        + " attempted to register an invalid EventHandler method signature \"" + method + "\" in " + listener.getClass());
                continue;
            }
            method.setAccessible(true);
            // The priority and ignoreCancelled of @EventHandler are not kept, so handlers run in
            // registration order, sorted by method name within a listener. Bukkit orders handlers
            // by priority and skips cancelled events for ignoreCancelled handlers.
            registrations.add(new Registration(plugin, listener, method, parameters[0]));
        }
    }

    @Override
    public void callEvent(Event event) {
        for (Registration registration : registrations) {
            if (!registration.plugin().isEnabled() || !registration.type().isInstance(event)) {
                continue;
            }
            try {
                registration.method().invoke(registration.listener(), event);
            } catch (InvocationTargetException | IllegalAccessException e) {
                Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
                server.getLogger().log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to "
                        + registration.plugin().getDescription().getFullName(), cause);
            }
        }
    }

    void unregister(Plugin plugin) {
        registrations.removeIf(registration -> registration.plugin() == plugin);
    }
}
