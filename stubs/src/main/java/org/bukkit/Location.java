// Stand-in for the Paper server API (no registry serves it): only what is called.
package org.bukkit;

public class Location implements Cloneable {
    private World world;
    private double x;
    private double y;
    private double z;

    public Location(World world, double x, double y, double z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public World getWorld() {
        return world;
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

    @Override
    public Location clone() {
        return new Location(world, x, y, z);
    }

    @Override
    public String toString() {
        // Bukkit prints Location{world=…,yaw=…}; this prints the world name and coordinates,
        // space-separated.
        return (world == null ? "?" : world.getName()) + " " + x + " " + y + " " + z;
    }
}
