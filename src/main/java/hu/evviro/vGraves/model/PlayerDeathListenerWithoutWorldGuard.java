/*
 * Handles deaths like the WorldGuard-aware listener but makes no region lookup. Any permission
 * from "grave-permissions" or the keepInventory game rule skips the grave. Otherwise only
 * exception items drop, no experience drops, a grave is created and the "on_death" message is
 * sent.
 */
package hu.evviro.vGraves.model;

import hu.evviro.vGraves.VGraves;
import hu.evviro.vGraves.data.GraveManager;

import java.util.List;

import org.bukkit.GameRule;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;

public class PlayerDeathListenerWithoutWorldGuard implements Listener {

    private final VGraves plugin;
    private final GraveManager graveManager;

    public PlayerDeathListenerWithoutWorldGuard(VGraves plugin, GraveManager graveManager) {
        this.plugin = plugin;
        this.graveManager = graveManager;
    }

    @EventHandler
    public void onPlayerDeath(PlayerDeathEvent e) {
        Player player = e.getEntity();
        List<String> perms = plugin.getConfig().getStringList("grave-permissions");
        for (String perm : perms) {
            // One matching permission is enough; an empty list exempts nobody.
            if (player.hasPermission(perm)) return;
        }

        World world = player.getWorld();
        Boolean keepInv = world.getGameRuleValue(GameRule.KEEP_INVENTORY);
        // A null game rule value counts as off.
        if (Boolean.TRUE.equals(keepInv)) return;

        // Only exception items still drop; everything else goes into the grave
        e.getDrops().removeIf(item -> !graveManager.isExceptionItemPublic(item));
        // No experience orbs spawn from this death.
        e.setDroppedExp(0);
        graveManager.createGraveFromPlayer(player);

        player.sendMessage(plugin.getLang().translateMessage("on_death"));
    }
}
