// Stand-in for the Minecraft server: only the Bukkit API members the plug-ins call.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.permissions.Permission;
import org.bukkit.plugin.java.JavaPlugin;

/** Calls each @EventHandler method whose parameter takes the event, in priority order. */
public class PluginManager {
    private record Handler(Listener listener, Method method, EventHandler info, Plugin plugin) {
    }

    private final List<Handler> handlers = new ArrayList<>();
    private final Map<String, Permission> permissions = new HashMap<>();

    /** As in Bukkit, a node can be added only once. */
    public void addPermission(Permission permission) {
        if (permissions.putIfAbsent(permission.getName(), permission) != null) {
            throw new IllegalArgumentException("The permission " + permission.getName() + " is already defined!");
        }
    }

    public Permission getPermission(String node) {
        return permissions.get(node);
    }

    /** Stops the plug-in's listeners and runs its onDisable. */
    public void disablePlugin(Plugin plugin) {
        // Unlike Bukkit, this does not cancel the plug-in's scheduled tasks.
        handlers.removeIf(h -> h.plugin() == plugin);
        ((JavaPlugin) plugin).setEnabled(false);
    }

    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods count here; Bukkit also registers the listener class's own
        // non-public handlers.
        for (Method method : listener.getClass().getMethods()) {
            EventHandler info = method.getAnnotation(EventHandler.class);
            if (info != null && method.getParameterCount() == 1) {
                handlers.add(new Handler(listener, method, info, plugin));
            }
        }
        handlers.sort(Comparator.comparing(h -> h.info().priority()));
    }

    public <T extends Event> T callEvent(T event) {
        for (Handler handler : List.copyOf(handlers)) {
            if (!handler.method().getParameterTypes()[0].isInstance(event)) continue;
            if (handler.info().ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) continue;
            try {
                handler.method().invoke(handler.listener(), event);
            } catch (InvocationTargetException | IllegalAccessException e) {
                Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
                handler.plugin().getLogger().log(Level.SEVERE, "Could not pass event "
                    + event.getClass().getSimpleName() + " to " + handler.plugin().getName() + ": " + cause, cause);
            }
        }
        // Bukkit's callEvent returns nothing; returning the event lets a caller read its outcome
        // in one expression.
        return event;
    }
}
