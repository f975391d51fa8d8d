// Stand-in for the WorldGuard plugin API (no registry serves it): only what VGraves calls, doing the real work.
package com.sk89q.worldguard.internal.platform;

import com.sk89q.worldguard.protection.regions.RegionContainer;

public interface WorldGuardPlatform {

    RegionContainer getRegionContainer();
}
