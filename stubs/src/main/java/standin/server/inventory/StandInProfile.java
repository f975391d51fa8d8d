// Stand-in for the Paper server (no registry serves it).
package standin.server.inventory;

import com.destroystokyo.paper.profile.PlayerProfile;
import com.destroystokyo.paper.profile.ProfileProperty;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class StandInProfile implements PlayerProfile {
    private final UUID id;
    private final String name;
    private final Map<String, ProfileProperty> properties = new LinkedHashMap<>();

    public StandInProfile(UUID id, String name) {
        this.id = id;
        this.name = name;
    }

    /** A copy of any profile as this class (so the item meta can hold it). */
    static StandInProfile copyOf(PlayerProfile profile) {
        StandInProfile copy = new StandInProfile(profile.getId(), profile.getName());
        profile.getProperties().forEach(copy::setProperty);
        return copy;
    }

    @Override
    public UUID getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Set<ProfileProperty> getProperties() {
        return new LinkedHashSet<>(properties.values());
    }

    @Override
    public void setProperty(ProfileProperty property) {
        properties.put(property.getName(), property);
    }
}
