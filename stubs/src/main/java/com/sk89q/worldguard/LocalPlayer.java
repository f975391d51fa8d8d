// Stand-in for the WorldGuard plugin API (no registry serves it): only what VGraves calls, doing the real work.
package com.sk89q.worldguard;

import java.util.UUID;

/** A player as the region query sees it. */
public abstract class LocalPlayer {

    public abstract UUID getUniqueId();
}
