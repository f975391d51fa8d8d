// Stand-in for the Paper server (no registry serves it).
package standin.server.inventory;

import com.destroystokyo.paper.profile.PlayerProfile;

import org.bukkit.inventory.meta.SkullMeta;

/** The meta of player heads: the rest plus a profile (id, name, properties such as "textures"). */
public class CraftMetaSkull extends CraftMetaItem implements SkullMeta {
    private StandInProfile profile;

    @Override
    public void setPlayerProfile(PlayerProfile playerProfile) {
        profile = playerProfile == null ? null : StandInProfile.copyOf(playerProfile);
    }
}
