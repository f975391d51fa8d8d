// Stand-in for the WorldGuard plugin API (no registry serves it): only what VGraves calls, doing the real work.
package com.sk89q.worldguard.protection;

import com.sk89q.worldguard.LocalPlayer;
import com.sk89q.worldguard.protection.flags.Flag;

/** The regions that contain one location. */
public interface ApplicableRegionSet {

    /** The flag's value over these regions (DENY wins over ALLOW), or null when none sets it. */
    <V> V queryValue(LocalPlayer subject, Flag<V> flag);
}
