// Stand-in for the WorldEdit API (no registry serves it): only what VGraves calls, doing the real work.
package com.sk89q.worldedit.bukkit;

import com.sk89q.worldedit.util.Location;

public class BukkitAdapter {

    public static Location adapt(org.bukkit.Location location) {
        return new Location(location.getWorld() == null ? null : location.getWorld().getName(),
                location.getX(), location.getY(), location.getZ());
    }
}
