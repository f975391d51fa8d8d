// Stand-in for the WorldGuard plugin API (no registry serves it): only what VGraves calls, doing the real work.
package com.sk89q.worldguard.protection.regions;

import com.sk89q.worldedit.util.Location;
import com.sk89q.worldguard.LocalPlayer;
import com.sk89q.worldguard.protection.ApplicableRegionSet;
import com.sk89q.worldguard.protection.flags.Flag;
import com.sk89q.worldguard.protection.flags.StateFlag;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The regions: axis-aligned block boxes (corners inclusive) in the main world "world", by lower-case name.
 */
public class RegionContainer {

    public static final String MAIN_WORLD = "world";

    private final Map<String, Region> regions = new ConcurrentHashMap<>();

    public RegionQuery createQuery() {
        return new RegionQuery(this);
    }

    /** Stand-in hook for the rg command: defines (or redefines, keeping no flags) a region. */
    public void define(String name, int x1, int y1, int z1, int x2, int y2, int z2) {
        regions.put(name.toLowerCase(Locale.ROOT), new Region(new int[] {Math.min(x1, x2), Math.min(y1, y2), Math.min(z1, z2)},
                new int[] {Math.max(x1, x2), Math.max(y1, y2), Math.max(z1, z2)}));
    }

    /** Stand-in hook for the rg command: sets a flag on a region; false when there is no such region. */
    public boolean setFlag(String name, Flag<?> flag, Object value) {
        Region region = regions.get(name.toLowerCase(Locale.ROOT));
        if (region == null) return false;
        region.flags.put(flag, value);
        return true;
    }

    ApplicableRegionSet regionsAt(Location at) {
        List<Region> found = new ArrayList<>();
        if (MAIN_WORLD.equals(at.getWorldName())) {
            int[] block = {(int) Math.floor(at.getX()), (int) Math.floor(at.getY()), (int) Math.floor(at.getZ())};
            for (Region region : regions.values()) {
                if (region.contains(block)) found.add(region);
            }
        }
        return new ApplicableRegionSet() {
            @Override
            @SuppressWarnings("unchecked")
            public <V> V queryValue(LocalPlayer subject, Flag<V> flag) {
                Object result = null;
                for (Region region : found) {
                    Object value = region.flags.get(flag);
                    if (value == StateFlag.State.DENY) return (V) value;
                    if (value != null) result = value;
                }
                return (V) result;
            }
        };
    }

    private static final class Region {
        final int[] min;
        final int[] max;
        final Map<Flag<?>, Object> flags = new ConcurrentHashMap<>();

        Region(int[] min, int[] max) {
            this.min = min;
            this.max = max;
        }

        boolean contains(int[] block) {
            for (int i = 0; i < 3; i++) {
                if (block[i] < min[i] || block[i] > max[i]) return false;
            }
            return true;
        }
    }
}
