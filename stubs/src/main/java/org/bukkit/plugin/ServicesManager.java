// Stand-in for the Paper server API (no registry serves it): only what is called.
package org.bukkit.plugin;

public interface ServicesManager {
    <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority);

    void unregisterAll(Plugin plugin);

    /** The provider with the highest priority, or null. */
    <T> T load(Class<T> service);
}
