// Stand-in for the host's API (Bukkit): finds a listener's @EventHandler methods and hands events to them.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Bukkit;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public final class PluginManager {
    private record Handler(Listener listener, Method method, boolean ignoreCancelled) {
    }

    private final List<Handler> handlers = new CopyOnWriteArrayList<>();

    /**
     * The plugin argument is ignored in this stub, while Bukkit refuses to register events for a
     * plugin that is not enabled.
     */
    public void registerEvents(Listener listener, JavaPlugin plugin) {
        for (Method method : listener.getClass().getDeclaredMethods()) {
            EventHandler annotation = method.getAnnotation(EventHandler.class);
            if (annotation == null || method.getParameterCount() != 1
                    || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) continue;
            method.setAccessible(true);
            handlers.add(new Handler(listener, method, annotation.ignoreCancelled()));
        }
    }

    public void callEvent(Event event) {
        // Handlers run in registration order here, while Bukkit orders them by their priority.
        for (Handler h : handlers) {
            if (!h.method().getParameterTypes()[0].isInstance(event)) continue;
            if (h.ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) continue;
            try {
                h.method().invoke(h.listener(), event);
            } catch (InvocationTargetException ex) {
                Bukkit.print("[SEVERE] Could not pass event " + event.getClass().getSimpleName() + " to "
                        + h.listener().getClass().getSimpleName() + ": " + ex.getCause());
            } catch (IllegalAccessException ex) {
                throw new IllegalStateException(ex);
            }
        }
    }
}
