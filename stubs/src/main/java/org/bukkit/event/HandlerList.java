// Stand-in for the Paper server API (no registry serves it): only what is called.
package org.bukkit.event;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.bukkit.plugin.Plugin;

/** The listeners of one event class, kept in priority order (registration order within a priority). */
public class HandlerList {
    private static final List<HandlerList> ALL = new CopyOnWriteArrayList<>();

    private final List<Handler> handlers = new CopyOnWriteArrayList<>();

    private record Handler(Plugin plugin, EventPriority priority, Consumer<Event> call) {
    }

    public HandlerList() {
        ALL.add(this);
    }

    /** Stand-in hook for the plugin manager: adds one listener method. */
    public synchronized void register(Plugin plugin, EventPriority priority, Consumer<Event> call) {
        List<Handler> sorted = new ArrayList<>(handlers);
        sorted.add(new Handler(plugin, priority, call));
        sorted.sort(Comparator.comparing(Handler::priority));
        handlers.clear();
        handlers.addAll(sorted);
    }

    /** Stand-in hook for the plugin manager: calls the listeners in priority order. */
    public void call(Event event) {
        for (Handler handler : handlers) {
            // An exception from a listener stops the rest here, while Bukkit logs it and goes on.
            handler.call.accept(event);
        }
    }

    public void unregister(Plugin plugin) {
        handlers.removeIf(handler -> handler.plugin == plugin);
    }

    public static void unregisterAll(Plugin plugin) {
        ALL.forEach(list -> list.unregister(plugin));
    }
}
