/*
 * Turns a player's death into a grave. On the death event it first copies the storage contents,
 * armor, offhand item, total experience and drops. It then stops if the player has any configured
 * grave permission, if keepInventory is on, or if WorldGuard is enabled and the helper reports
 * keep inventory for the player. Otherwise it strips the event drops except public exception
 * items, zeroes dropped experience, and passes the copies to the grave manager.
 */
package hu.evviro.vGraves.listeners;

import hu.evviro.vGraves.VGraves;
import hu.evviro.vGraves.model.WorldGuardHelper;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.GameRule;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.inventory.ItemStack;

public class PlayerDeathListener implements Listener {

    private final VGraves plugin;
    private final WorldGuardHelper worldGuardHelper;

    public PlayerDeathListener(VGraves plugin) {
        this.plugin = plugin;
        this.worldGuardHelper = new WorldGuardHelper();
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPlayerDeath(PlayerDeathEvent e) {
        Player player = e.getEntity();
        // The copies are taken before any early return and before the drop list is changed, so the
        // grave gets item copies that later changes to the live inventory or drops cannot alter.
        ItemStack[] storageSnapshot = cloneContents(player.getInventory().getStorageContents());
        ItemStack[] armorSnapshot = cloneContents(player.getInventory().getArmorContents());
        ItemStack offhandSnapshot = player.getInventory().getItemInOffHand() == null ? null : player.getInventory().getItemInOffHand().clone();
        int xpSnapshot = player.getTotalExperience();
        List<ItemStack> dropSnapshot = new ArrayList<>();
        for (ItemStack drop : e.getDrops()) {
            dropSnapshot.add(drop == null ? null : drop.clone());
        }

        // Having any one listed permission skips the grave and leaves the normal drops alone.
        // Bukkit returns an empty list for a missing key, so then every player gets a grave.
        List<String> perms = plugin.getConfig().getStringList("grave-permissions");
        for (String perm : perms) {
            if (player.hasPermission(perm)) {
                return;
            }
        }

        World world = player.getWorld();
        // The rule value is a boxed Boolean that may be null, so Boolean.TRUE.equals is used
        // instead of unboxing.
        Boolean keepInv = world.getGameRuleValue(GameRule.KEEP_INVENTORY);
        if (Boolean.TRUE.equals(keepInv)) {
            return;
        }

        // WorldGuard keep inventory flag ellenőrzése
        if (Bukkit.getPluginManager().isPluginEnabled("WorldGuard") && worldGuardHelper.isKeepInventoryEnabled(player)) {
            return;
        }

        // Only items the grave manager reports as public exceptions stay in the world drop list;
        // every other item is removed from it.
        e.getDrops().removeIf(item -> !plugin.getGraveManager().isExceptionItemPublic(item));
        e.setDroppedExp(0);

        plugin.getGraveManager().createGraveFromSnapshot(player, storageSnapshot, armorSnapshot, offhandSnapshot, xpSnapshot, dropSnapshot);
        player.sendMessage(plugin.getLang().translateMessage("on_death"));
    }

    /**
     * A null array yields an empty copy, and null slots stay null so positions are kept. For
     * example, 36 slots with slot 5 empty give a 36-element copy with null at index 5.
     */
    private ItemStack[] cloneContents(ItemStack[] contents) {
        ItemStack[] snapshot = new ItemStack[contents == null ? 0 : contents.length];
        for (int index = 0; index < snapshot.length; index++) {
            ItemStack item = contents[index];
            snapshot[index] = item == null ? null : item.clone();
        }
        return snapshot;
    }
}
