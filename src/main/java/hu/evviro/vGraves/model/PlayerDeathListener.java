/*
 * Turns a player's death into a grave unless the player is exempt. Three cases skip the grave
 * entirely: any permission from "grave-permissions", the keepInventory game rule, or, with
 * WorldGuard enabled, a region granting keep-inventory. Otherwise only exception items and no
 * experience drop, a grave is created, and the player gets the "on_death" message.
 */
package hu.evviro.vGraves.model;

import hu.evviro.vGraves.VGraves;
import hu.evviro.vGraves.data.GraveManager;

import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.GameRule;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;

public class PlayerDeathListener implements Listener {

    private final VGraves plugin;
    private final GraveManager graveManager;
    private final WorldGuardHelper worldGuardHelper;

    public PlayerDeathListener(VGraves plugin, GraveManager graveManager) {
        this.plugin = plugin;
        this.graveManager = graveManager;
        this.worldGuardHelper = new WorldGuardHelper();
    }

    @EventHandler
    public void onPlayerDeath(PlayerDeathEvent e) {
        Player player = e.getEntity();
        List<String> perms = plugin.getConfig().getStringList("grave-permissions");
        for (String perm : perms) {
            if (player.hasPermission(perm)) return;
        }

        World world = player.getWorld();
        Boolean keepInv = world.getGameRuleValue(GameRule.KEEP_INVENTORY);
        // Boolean.TRUE.equals also treats a null game rule value as off.
        if (Boolean.TRUE.equals(keepInv)) return;

        if (Bukkit.getPluginManager().isPluginEnabled("WorldGuard")) {
            // The region query runs only when WorldGuard is enabled.
            if (worldGuardHelper.isKeepInventoryEnabled(player)) {
                return;
            }
        }

        // Only exception items still drop; everything else goes into the grave
        e.getDrops().removeIf(item -> !graveManager.isExceptionItemPublic(item));
        // Zero means this death spawns no experience orbs.
        e.setDroppedExp(0);
        graveManager.createGraveFromPlayer(player);

        player.sendMessage(plugin.getLang().translateMessage("on_death"));
    }
}
