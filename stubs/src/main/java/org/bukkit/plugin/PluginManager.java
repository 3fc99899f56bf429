// Part of the Paper server stand-in (stubs/): a plain in-memory replacement of the server API.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

public class PluginManager {
    private record Handler(Listener listener, Method method, EventHandler meta) {}

    private final List<Handler> handlers = new ArrayList<>();
    /** The stand-in counts the TAB plugin as enabled beside the plugins it enabled. */
    private final Set<String> enabled = new HashSet<>(Set.of("TAB"));

    /** Registers each @EventHandler method of the listener, kept in priority order. */
    public void registerEvents(Listener listener, Plugin plugin) {
        for (Method m : listener.getClass().getMethods()) {
            EventHandler h = m.getAnnotation(EventHandler.class);
            if (h != null && m.getParameterCount() == 1) handlers.add(new Handler(listener, m, h));
        }
        handlers.sort(Comparator.comparing(h -> h.meta().priority()));
    }

    /** Calls each handler whose parameter type accepts the event, from LOWEST to MONITOR. */
    public void callEvent(Event e) {
        for (Handler h : new ArrayList<>(handlers)) {
            if (!h.method().getParameterTypes()[0].isInstance(e)) continue;
            if (h.meta().ignoreCancelled() && e instanceof Cancellable c && c.isCancelled()) continue;
            try {
                h.method().invoke(h.listener(), e);
            } catch (IllegalAccessException ex) {
                throw new IllegalStateException(ex);
            } catch (InvocationTargetException ex) {
                throw ex.getCause() instanceof RuntimeException r ? r : new IllegalStateException(ex.getCause());
            }
        }
    }

    public boolean isPluginEnabled(String name) { return enabled.contains(name); }

    /** Host: marks a plugin enabled or disabled; disabling drops every handler. */
    public void setEnabled(String name, boolean on) {
        if (on) {
            enabled.add(name);
        } else {
            enabled.remove(name);
            handlers.clear();
        }
    }
}
