// Stand-in for the WorldGuard plugin API (no registry serves it): only what VGraves calls, doing the real work.
package com.sk89q.worldguard;

import com.sk89q.worldguard.internal.platform.WorldGuardPlatform;
import com.sk89q.worldguard.protection.flags.StateFlag;
import com.sk89q.worldguard.protection.flags.registry.FlagRegistry;
import com.sk89q.worldguard.protection.regions.RegionContainer;

/**
 * The singleton: a flag registry that knows "keep-inventory", and one region container.
 */
public final class WorldGuard {

    private static final WorldGuard INSTANCE = new WorldGuard();

    private final StateFlag keepInventory = new StateFlag("keep-inventory");
    /**
     * Only keep-inventory is known here; WorldGuard registers many more flags.
     */
    private final FlagRegistry flagRegistry = name -> keepInventory.getName().equalsIgnoreCase(name) ? keepInventory : null;
    private final RegionContainer regionContainer = new RegionContainer();
    private final WorldGuardPlatform platform = () -> regionContainer;

    private WorldGuard() {
    }

    public static WorldGuard getInstance() {
        return INSTANCE;
    }

    public FlagRegistry getFlagRegistry() {
        return flagRegistry;
    }

    public WorldGuardPlatform getPlatform() {
        return platform;
    }
}
