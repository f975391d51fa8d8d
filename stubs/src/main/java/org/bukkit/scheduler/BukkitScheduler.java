// Stand-in for the Paper server API (no registry serves it): only what is called.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

/** Tasks run on the main thread as the server advances ticks; a delay below 1 means the next tick. */
public interface BukkitScheduler {
    BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay);

    BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period);

    void cancelTasks(Plugin plugin);
}
