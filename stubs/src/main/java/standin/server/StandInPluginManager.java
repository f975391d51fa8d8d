// Stand-in for the Paper server (no registry serves it).
package standin.server;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.stream.Stream;

import org.bukkit.command.PluginCommand;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;

/** Loads, enables and disables plugins, and keeps their listeners, commands and services. */
final class StandInPluginManager implements PluginManager, ServicesManager {
    private final StandInServer server;
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final Set<JavaPlugin> builtIns = new LinkedHashSet<>();
    private final List<JavaPlugin> enabledOrder = new ArrayList<>();
    private final Set<JavaPlugin> attempted = new LinkedHashSet<>();
    private final List<Registration> services = new ArrayList<>();
    final Map<String, PluginCommand> commands = new LinkedHashMap<>();

    StandInPluginManager(StandInServer server) {
        this.server = server;
    }

    /** Instantiates the main class of the plugin.yml from the loader and registers its commands and aliases. */
    JavaPlugin load(URL pluginYml, ClassLoader loader, boolean builtIn) {
        if (pluginYml == null) {
            throw new IllegalStateException("No plugin description (plugin.yml, or standin/plugins/<Name>.yml for a stand-in)");
        }
        PluginDescriptionFile description;
        JavaPlugin plugin;
        try (InputStream in = pluginYml.openStream()) {
            description = new PluginDescriptionFile(in);
            if (getPlugin(description.getName()) != null) {
                throw new IllegalArgumentException("A plugin named " + description.getName() + " is already loaded");
            }
            plugin = (JavaPlugin) Class.forName(description.getMain(), true, loader).getDeclaredConstructor().newInstance();
        } catch (Exception | LinkageError e) {
            throw new IllegalStateException("Cannot load the plugin of " + pluginYml, e);
        }
        plugin.init(server, description, new File(server.getFolder(), "plugins/" + description.getName()), loader, builtIn);
        plugins.add(plugin);
        if (builtIn) {
            builtIns.add(plugin);
        }
        description.getCommands().forEach((name, values) -> {
            List<String> aliases = values.get("aliases") instanceof List<?> list ? list.stream().map(String::valueOf).toList()
                    : values.get("aliases") == null ? List.of() : List.of(String.valueOf(values.get("aliases")));
            PluginCommand command = new PluginCommand(plugin, (String) values.get("usage"));
            // Only the plain label and aliases are registered, and the first plugin to claim one
            // keeps it; Bukkit also registers a prefixed plugin:label form.
            commands.putIfAbsent(name.toLowerCase(Locale.ROOT), command);
            aliases.forEach(alias -> commands.putIfAbsent(alias.toLowerCase(Locale.ROOT), command));
        });
        return plugin;
    }

    /** Built-in stand-ins first, then the others; within each group a plugin waits for its loaded depends and softdepends. */
    void enableAll() {
        List<JavaPlugin> pending = new ArrayList<>(builtIns);
        pending.removeIf(attempted::contains);
        enableInOrder(pending);
        pending = new ArrayList<>(plugins);
        pending.removeIf(attempted::contains);
        enableInOrder(pending);
    }

    private void enableInOrder(List<JavaPlugin> pending) {
        while (!pending.isEmpty()) {
            // Entries under loadbefore are not consulted here, while Bukkit orders plugins by them
            // as well.
            JavaPlugin next = pending.stream()
                    .filter(plugin -> Stream.concat(plugin.getDescription().getDepend().stream(), plugin.getDescription().getSoftDepend().stream())
                            .noneMatch(dependency -> pending.stream().anyMatch(other -> other.getName().equals(dependency))))
                    .findFirst().orElse(pending.get(0));
            pending.remove(next);
            enable(next);
        }
    }

    private void enable(JavaPlugin plugin) {
        attempted.add(plugin);
        List<String> missing = plugin.getDescription().getDepend().stream().filter(name -> getPlugin(name) == null).toList();
        // Bukkit refuses to load a plugin with a missing hard dependency; here it stays loaded,
        // visible to getPlugin, and is only left disabled.
        if (!missing.isEmpty()) {
            server.getLogger().severe("Cannot enable " + plugin.getName() + ": missing dependency " + String.join(", ", missing));
            return;
        }
        plugin.getLogger().info("Enabling " + plugin.getName() + " v" + plugin.getDescription().getVersion());
        enabledOrder.add(plugin);
        try {
            plugin.setEnabled(true);
        } catch (Throwable e) {
            server.getLogger().log(Level.SEVERE, "Error while enabling " + plugin.getName(), e);
            disable(plugin);
        }
    }

    /** Runs onDisable, then drops the plugin's listeners, tasks, services and commands. */
    void disable(JavaPlugin plugin) {
        if (plugin.isEnabled()) {
            plugin.getLogger().info("Disabling " + plugin.getName());
        }
        try {
            plugin.setEnabled(false);
        } catch (Throwable e) {
            server.getLogger().log(Level.SEVERE, "Error while disabling " + plugin.getName(), e);
        }
        HandlerList.unregisterAll(plugin);
        server.getScheduler().cancelTasks(plugin);
        unregisterAll(plugin);
        commands.values().removeIf(command -> command.getPlugin() == plugin);
        enabledOrder.remove(plugin);
    }

    void disableAll() {
        for (int i = enabledOrder.size() - 1; i >= 0; i--) {
            disable(enabledOrder.get(i));
        }
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Unlike Bukkit, which throws IllegalPluginAccessException when the plugin is not enabled,
        // registration here works in any plugin state.
        Set<Method> methods = new LinkedHashSet<>(List.of(listener.getClass().getMethods()));
        methods.addAll(List.of(listener.getClass().getDeclaredMethods()));
        for (Method method : methods) {
            EventHandler handler = method.getAnnotation(EventHandler.class);
            if (handler == null || method.isBridge() || method.isSynthetic() || method.getParameterCount() != 1
                    || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                continue;
            }
            Class<?> type = method.getParameterTypes()[0];
            method.setAccessible(true);
            // The handler's ignoreCancelled flag is not read, so cancelled events still reach
            // handlers that set it, unlike in Bukkit.
            handlerList(type).register(plugin, handler.priority(), event -> {
                if (!type.isInstance(event)) {
                    return;
                }
                try {
                    method.invoke(listener, event);
                } catch (InvocationTargetException e) {
                    server.getLogger().log(Level.SEVERE, "Could not pass " + event.getEventName() + " to " + plugin.getName(), e.getCause());
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            });
        }
    }

    private static HandlerList handlerList(Class<?> type) {
        for (Class<?> c = type; c != null && Event.class.isAssignableFrom(c); c = c.getSuperclass()) {
            try {
                Method getter = c.getDeclaredMethod("getHandlerList");
                if (Modifier.isStatic(getter.getModifiers())) {
                    getter.setAccessible(true);
                    return (HandlerList) getter.invoke(null);
                }
            } catch (NoSuchMethodException e) {
                // Try the superclass.
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalArgumentException("No static getHandlerList() for " + type.getName());
    }

    @Override
    public void callEvent(Event event) {
        // No thread check is made; Paper throws IllegalStateException when an asynchronous event
        // is called from the main thread or a synchronous one from another thread.
        event.getHandlers().call(event);
    }

    @Override
    public Plugin getPlugin(String name) {
        return plugins.stream().filter(plugin -> plugin.getName().equals(name)).findFirst().orElse(null);
    }

    @Override
    public Plugin[] getPlugins() {
        return plugins.toArray(new Plugin[0]);
    }

    @Override
    public boolean isPluginEnabled(String name) {
        Plugin plugin = getPlugin(name);
        return plugin != null && plugin.isEnabled();
    }

    private record Registration(Class<?> service, Object provider, Plugin plugin, ServicePriority priority) {
    }

    @Override
    public <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        // Bukkit also fires ServiceRegisterEvent; no event is fired here.
        services.add(new Registration(service, provider, plugin, priority));
    }

    @Override
    public void unregisterAll(Plugin plugin) {
        services.removeIf(registration -> registration.plugin == plugin);
    }

    /** Of equal priorities the first registered wins. */
    @Override
    public <T> T load(Class<T> service) {
        return services.stream().filter(registration -> registration.service == service)
                .max(Comparator.comparing(Registration::priority).thenComparing(registration -> -services.indexOf(registration)))
                .map(registration -> service.cast(registration.provider)).orElse(null);
    }
}
