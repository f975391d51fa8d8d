/*
 * Lets a player redeem a paper item tagged with a "ticket" string in its persistent data. On a
 * right click it reads the tag, parses it as a positive amount, and adds that amount to the
 * player's stored tickets with the physical-ticket cause. It then takes one item from the stack
 * and cancels the interaction. An unparseable or non-positive tag only sends an invalid-ticket
 * message.
 */
package hu.evviro.vGraves.listeners;

import hu.evviro.vGraves.VGraves;
import hu.evviro.vGraves.api.event.GraveActionCause;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

public class TicketUsage implements Listener {

    /**
     * Returns null for null, non-numeric or non-positive input. For example, "5" gives 5, while
     * "0", "-3" and "abc" give null. "99999999999" overflows int, throws NumberFormatException and
     * also gives null.
     */
    static Integer parseTicketAmount(String raw) {
        if (raw == null) {
            return null;
        }
        try {
            int amount = Integer.parseInt(raw);
            return amount > 0 ? amount : null;
        } catch (NumberFormatException exception) {
            return null;
        }
    }


    @EventHandler
    public void onPlayerInteract(PlayerInteractEvent event) {
        if (event.getAction() != Action.RIGHT_CLICK_AIR &&
            event.getAction() != Action.RIGHT_CLICK_BLOCK) {
            return;
        }

        Player player = event.getPlayer();
        ItemStack item = event.getItem();
        // Only paper can be a ticket; any other item or an empty hand is ignored.
        if (item == null || item.getType() != Material.PAPER) {
            return;
        }

        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return;
        }


        // The key is namespaced to the plugin instance, so the tag must have been written under
        // the same plugin and the name "ticket".
        NamespacedKey key = new NamespacedKey(VGraves.getInstance(), "ticket");
        PersistentDataContainer pdc = meta.getPersistentDataContainer();

        if (!pdc.has(key, PersistentDataType.STRING)) {
            return;
        }

        String raw = pdc.get(key, PersistentDataType.STRING);
        Integer amount = parseTicketAmount(raw);
        // Null covers both a missing value and an invalid amount; the item is kept and the event
        // is not cancelled.
        if (amount == null) {
            player.sendMessage(VGraves.getInstance().getLang().translateMessage("invalid_ticket_item"));
            return;
        }

        // Add tickets API metódus cause-szal
        VGraves.getInstance().getGraveManager().setTickets(
                player.getUniqueId(),
                VGraves.getInstance().getGraveManager().getTickets(player.getUniqueId()) + amount,
                GraveActionCause.PHYSICAL_TICKET_USE
        );

        // Remove one item from hand
        item.setAmount(item.getAmount() - 1);

        // Cancel the event
        event.setCancelled(true);
    }
}
