// Stand-in for the Paper server API (no registry serves it): only what is called.
package com.destroystokyo.paper.profile;

import java.util.Set;
import java.util.UUID;

public interface PlayerProfile {
    UUID getId();

    String getName();

    Set<ProfileProperty> getProperties();

    /** Replaces a property with the same name. */
    void setProperty(ProfileProperty property);
}
