/*
 * Handles player deaths when WorldGuard is not used, with the same steps as the WorldGuard-aware
 * listener but no region flag check. It copies inventory, armor, offhand, experience and drops
 * first. It exits if the player has a listed grave permission or keepInventory is true. Otherwise
 * it clears non-exception drops, zeroes dropped experience and builds the grave from the copies.
 */
package hu.evviro.vGraves.listeners;

import hu.evviro.vGraves.VGraves;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.GameRule;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.inventory.ItemStack;

public class PlayerDeathListenerWithoutWorldGuard implements Listener {

    private final VGraves plugin;

    public PlayerDeathListenerWithoutWorldGuard(VGraves plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPlayerDeath(PlayerDeathEvent e) {
        Player player = e.getEntity();
        // Copies are made before the checks and before drops are pruned, so the grave sees the
        // state at the moment of death.
        ItemStack[] storageSnapshot = cloneContents(player.getInventory().getStorageContents());
        ItemStack[] armorSnapshot = cloneContents(player.getInventory().getArmorContents());
        ItemStack offhandSnapshot = player.getInventory().getItemInOffHand() == null ? null : player.getInventory().getItemInOffHand().clone();
        int xpSnapshot = player.getTotalExperience();
        List<ItemStack> dropSnapshot = new ArrayList<>();
        for (ItemStack drop : e.getDrops()) {
            dropSnapshot.add(drop == null ? null : drop.clone());
        }

        // One matching permission is enough to skip grave creation; with no configured list, no
        // player is skipped here.
        List<String> perms = plugin.getConfig().getStringList("grave-permissions");
        for (String perm : perms) {
            if (player.hasPermission(perm)) {
                return;
            }
        }

        World world = player.getWorld();
        // A null rule value counts as false and does not stop the grave.
        Boolean keepInv = world.getGameRuleValue(GameRule.KEEP_INVENTORY);
        if (Boolean.TRUE.equals(keepInv)) {
            return;
        }

        // Ha nincs WorldGuard, nem vizsgálunk WorldGuard flaget

        e.getDrops().removeIf(item -> !plugin.getGraveManager().isExceptionItemPublic(item));
        // Setting dropped experience to zero keeps the orbs from spawning; the experience total is
        // passed to the grave manager.
        e.setDroppedExp(0);

        plugin.getGraveManager().createGraveFromSnapshot(player, storageSnapshot, armorSnapshot, offhandSnapshot, xpSnapshot, dropSnapshot);
        player.sendMessage(plugin.getLang().translateMessage("on_death"));
    }

    /**
     * A null slot stays null and a null array gives length zero, so indexes line up with the
     * source.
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
