// Stand-in for the WorldGuard plugin API (no registry serves it): only what VGraves calls, doing the real work.
package com.sk89q.worldguard.protection.flags;

/** A named region flag whose values are of type T. */
public abstract class Flag<T> {

    private final String name;

    protected Flag(String name) {
        // Any name is accepted here, while WorldGuard rejects invalid flag names.
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
