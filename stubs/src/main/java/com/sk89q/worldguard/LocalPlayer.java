// Stand-in for the WorldGuard plugin API (no registry serves it): only what VGraves calls, doing the real work.
package com.sk89q.worldguard;

/** A player as the region query sees it. */
public abstract class LocalPlayer {
}
