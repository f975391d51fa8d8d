// Stand-in for the Paper server API (no registry serves it): only what is called.
package org.bukkit.scheduler;

public interface BukkitTask {
    void cancel();
}
