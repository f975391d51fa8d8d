// Stand-in for the Paper server API (no registry serves it): only what is called.
package org.bukkit.event;

public interface Listener {
}
