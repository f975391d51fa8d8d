// Stand-in for the Paper server API (no registry serves it): only what is called.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.World;

/** Has no getScheduler: triumph-gui looks for one by reflection and must not find it. */
public interface Entity {
    Location getLocation();

    World getWorld();
}
