// Stand-in for the Paper server API (no registry serves it): only what is called.
package com.destroystokyo.paper.profile;

import java.util.Objects;

public final class ProfileProperty {
    private final String name;
    /**
     * No getValue here, unlike Paper.
     */
    private final String value;

    public ProfileProperty(String name, String value) {
        this.name = Objects.requireNonNull(name);
        this.value = Objects.requireNonNull(value);
    }

    public String getName() {
        return name;
    }
}
