// Stand-in for the server API: keeps the enabled plugins and their event handlers and delivers events.
package org.bukkit.plugin;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {
    private record Handler(Class<?> type, EventPriority priority, boolean ignoreCancelled, JavaPlugin plugin,
            Listener listener, EventExecutor executor) {
    }

    private final List<Handler> handlers = new ArrayList<>();
    private final List<JavaPlugin> plugins = new ArrayList<>();

    /** Registers every method of the listener annotated with @EventHandler that takes one event. */
    public void registerEvents(Listener listener, JavaPlugin plugin) {
        // Registration does not check that the plugin is enabled; the server throws
        // IllegalPluginAccessException for a disabled plugin.
        Set<Method> methods = new LinkedHashSet<>(List.of(listener.getClass().getMethods()));
        methods.addAll(List.of(listener.getClass().getDeclaredMethods()));
        for (Method method : methods) {
            EventHandler annotation = method.getAnnotation(EventHandler.class);
            if (annotation == null || method.getParameterCount() != 1
                    || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                continue;
            }
            method.setAccessible(true);
            handlers.add(new Handler(method.getParameterTypes()[0], annotation.priority(), annotation.ignoreCancelled(),
                    plugin, listener, (l, event) -> {
                        try {
                            method.invoke(l, event);
                        } catch (java.lang.reflect.InvocationTargetException e) {
                            throw new RuntimeException(e.getCause());
                        } catch (IllegalAccessException e) {
                            throw new RuntimeException(e);
                        }
                    }));
        }
    }

    public void registerEvent(Class<? extends Event> type, Listener listener, EventPriority priority,
            EventExecutor executor, JavaPlugin plugin) {
        handlers.add(new Handler(type, priority, false, plugin, listener, executor));
    }

    /**
     * Hands the event to the handlers of its class and its superclasses, lowest priority first and in
     * registration order within a priority. A failing handler is logged, as a server does.
     */
    public void callEvent(Event event) {
        List<Handler> matching = new ArrayList<>();
        for (Handler handler : handlers) {
            if (handler.type().isInstance(event)) matching.add(handler);
        }
        matching.sort(Comparator.comparing(Handler::priority));
        for (Handler handler : matching) {
            if (!handler.plugin().isEnabled()) continue;
            if (handler.ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) continue;
            try {
                handler.executor().execute(handler.listener(), event);
            } catch (RuntimeException e) {
                handler.plugin().getLogger().log(Level.SEVERE, "Could not pass event "
                        + event.getClass().getSimpleName() + " to " + handler.plugin().getName(), e.getCause() != null ? e.getCause() : e);
            }
        }
    }

    public JavaPlugin getPlugin(String name) {
        for (JavaPlugin plugin : plugins) {
            if (plugin.getName().equals(name)) return plugin;
        }
        return null;
    }

    public void enablePlugin(JavaPlugin plugin) {
        // Enabling is also what makes the plugin findable by getPlugin here; the server lists a
        // plugin when it loads it.
        plugins.add(plugin);
        plugin.setEnabled(true);
    }

    /** Runs onDisable, then drops the plugin's handlers and tasks. */
    public void disablePlugin(JavaPlugin plugin) {
        if (!plugin.isEnabled()) return;
        plugin.setEnabled(false);
        handlers.removeIf(handler -> handler.plugin() == plugin);
        Bukkit.getScheduler().cancelTasks(plugin);
    }

    public void disablePlugins() {
        for (int i = plugins.size() - 1; i >= 0; i--) {
            disablePlugin(plugins.get(i));
        }
    }
}
