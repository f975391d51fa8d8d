/*
 * Checks ticket paper items on a server that also loads the PlaceholderAPI, Economy and WorldGuard
 * plugins. The items are handed out with vgravesadmin giveticket and redeemed with the console use
 * command, which acts on the item in slot 0. Each test joins its own player, so the ticket count
 * starts at 0. The tickets helper reads that count from the grave manager.
 */
package hu.evviro.vGraves;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hu.evviro.vGraves.model.TicketCreator;

import java.io.File;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.server.StandInPlayer;

/** Ticket items: handed out by giveticket, redeemed by right-clicking them in the main hand (slot 0). */
class TicketItemTest {
    @TempDir
    static File dir;
    static TestServer t;

    @BeforeAll
    static void start() {
        t = TestServer.withAllStandIns(dir);
    }

    @AfterAll
    static void stop() {
        t.stop();
    }

    private static int tickets(StandInPlayer p) {
        return t.plugin.getGraveManager().getTickets(p.getUniqueId());
    }

    @Test
    void givenTicketsAddTheirValueAndAreUsedUp() {
        StandInPlayer p = t.join("Tim");
        // The arguments are value 3 and amount 2. That makes two paper items, each worth 3
        // tickets.
        t.run("vgravesadmin giveticket Tim 3 2");
        ItemStack held = p.getInventory().getItem(0);
        assertEquals(Material.PAPER, held.getType());
        assertEquals(2, held.getAmount());

        // Trace: the first use takes the count from 0 to 3 and the stack from 2 to 1. The second
        // use gives 6 and leaves slot 0 empty.
        t.run("use Tim");
        assertEquals(3, tickets(p));
        assertEquals(1, p.getInventory().getItem(0).getAmount());
        t.run("use Tim");
        assertEquals(6, tickets(p));
        assertNull(p.getInventory().getItem(0));
    }

    @Test
    void ticketsThatDoNotFitDropAtTheFeet() {
        StandInPlayer p = t.join("Ful");
        // Slots 0 to 35 are filled, so no inventory slot is free for the tickets.
        for (int slot = 0; slot < 36; slot++) {
            p.getInventory().setItem(slot, new ItemStack(Material.DIRT));
        }
        // Moving the player fixes the position where the drop must land.
        t.run("tp Ful 5 70 5");
        // Drops are only ever added, so the size before the command is the index of the new drop.
        int before = t.server.getDrops().size();
        t.run("vgravesadmin giveticket Ful 2 3");
        // The drop is an item entity, and it holds the whole stack of 3.
        ItemStack dropped = ((Item) t.server.getDrops().get(before)).getItemStack();
        assertEquals(Material.PAPER, dropped.getType());
        assertEquals(3, dropped.getAmount());
        assertEquals("world 5.0 70.0 5.0", t.server.getDrops().get(before).getLocation().toString());
    }

    @Test
    void ticketWithABadValueIsRefusedAndKept() {
        StandInPlayer p = t.join("Bad");
        // A real ticket with value 0 and amount 1.
        ItemStack zero = new TicketCreator().getTicketItem(0, 1);
        ItemStack text = zero.clone();
        ItemMeta meta = text.getItemMeta();
        // The ticket key is overwritten with text, not a number.
        meta.getPersistentDataContainer().set(new NamespacedKey(t.plugin, "ticket"), PersistentDataType.STRING, "two");
        text.setItemMeta(meta);
        for (ItemStack ticket : new ItemStack[] {zero, text}) {
            // The messages are cleared so that index 0 is the reply to this use.
            p.getMessages().clear();
            p.getInventory().setItem(0, ticket);
            t.run("use Bad");
            // Both bad tickets get the invalid_ticket_item message, stay in the hand, and add
            // nothing.
            assertEquals(t.lang("invalid_ticket_item"), p.getMessages().get(0));
            assertEquals(1, p.getInventory().getItem(0).getAmount());
            assertEquals(0, tickets(p));
        }
    }

    @Test
    void plainPaperDoesNothing() {
        StandInPlayer p = t.join("Pap");
        // Five ordinary paper items in slot 0, carrying no ticket key.
        t.run("give Pap PAPER 5 0");
        t.run("use Pap");
        // No message, no items used up, and no tickets added.
        assertTrue(p.getMessages().isEmpty());
        assertEquals(5, p.getInventory().getItem(0).getAmount());
        assertEquals(0, tickets(p));
    }
}
