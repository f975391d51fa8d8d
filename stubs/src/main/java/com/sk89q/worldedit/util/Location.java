// Stand-in for the WorldEdit API (no registry serves it): only what VGraves calls, doing the real work.
package com.sk89q.worldedit.util;

/** A position in a world, by world name. */
public class Location {

    /**
     * World kept by name, unlike WorldEdit's Extent.
     */
    private final String worldName;
    private final double x;
    private final double y;
    private final double z;

    public Location(String worldName, double x, double y, double z) {
        this.worldName = worldName;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public String getWorldName() {
        return worldName;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }
}
