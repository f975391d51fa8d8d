// Stand-in for the Paper server API (no registry serves it): only what is called.
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {
    String getName();

    UUID getUniqueId();
}
