// Stand-in for Bukkit's PluginManager: @EventHandler methods found by reflection.
package org.bukkit.plugin;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {

    private record Handler(JavaPlugin plugin, Listener listener, Method method) {}

    private final List<Handler> handlers = new ArrayList<>();

    public void registerEvents(Listener listener, JavaPlugin plugin) {
        // Priority and ignoreCancelled are ignored here, and handlers run in the order they were
        // registered.
        for (Method m : listener.getClass().getMethods()) {
            if (m.isAnnotationPresent(EventHandler.class)) handlers.add(new Handler(plugin, listener, m));
        }
    }

    public void callEvent(Event event) {
        for (Handler h : new ArrayList<>(handlers)) {
            if (!h.method.getParameterTypes()[0].isInstance(event)) continue;
            try {
                h.method.invoke(h.listener, event);
            } catch (ReflectiveOperationException e) {
                // Handler errors escape to the caller here, where Bukkit logs them and continues.
                throw new IllegalStateException(e.getCause());
            }
        }
    }

    public void disablePlugin(JavaPlugin plugin) {
        plugin.setEnabled(false);
        handlers.removeIf(h -> h.plugin == plugin);
    }
}
