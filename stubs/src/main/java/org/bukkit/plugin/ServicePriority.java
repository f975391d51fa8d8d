// Stand-in for the Paper server API (no registry serves it): only what is called.
package org.bukkit.plugin;

public enum ServicePriority {
    Lowest, Low, Normal, High, Highest
}
