/*
 * Asks WorldGuard whether the regions at a player's position grant keep-inventory to that player.
 * The flag is looked up by name in the flag registry. It is then queried for the player at their
 * location, and its value is read as text.
 */
package hu.evviro.vGraves.model;

import com.sk89q.worldedit.bukkit.BukkitAdapter;
import com.sk89q.worldedit.util.Location;
import com.sk89q.worldguard.LocalPlayer;
import com.sk89q.worldguard.WorldGuard;
import com.sk89q.worldguard.bukkit.WorldGuardPlugin;
import com.sk89q.worldguard.protection.ApplicableRegionSet;
import com.sk89q.worldguard.protection.flags.Flag;
import com.sk89q.worldguard.protection.regions.RegionContainer;
import com.sk89q.worldguard.protection.regions.RegionQuery;

import org.bukkit.entity.Player;

public class WorldGuardHelper {

    public boolean isKeepInventoryEnabled(Player player) {

        Flag<?> keepInvFlag = WorldGuard.getInstance().getFlagRegistry().get("keep-inventory");
        // If no flag is registered under that name, the answer is no.
        if (keepInvFlag == null) return false;

        RegionContainer container = WorldGuard.getInstance()
                .getPlatform()
                .getRegionContainer();
        RegionQuery query = container.createQuery();

        Location loc = BukkitAdapter.adapt(player.getLocation());
        LocalPlayer localPlayer = WorldGuardPlugin.inst().wrapPlayer(player);

        ApplicableRegionSet set = query.getApplicableRegions(loc);

        // The query is made for this player, so per-player region rules apply.
        Object value = set.queryValue(localPlayer, keepInvFlag);

        if (value != null) {
            String valStr = value.toString().toUpperCase();
            // Comparing text covers both state flags (ALLOW) and boolean flags (true); DENY, false
            // or an unset flag all give false.
            return valStr.equals("ALLOW") || valStr.equals("TRUE");
        }

        return false;
    }
}
