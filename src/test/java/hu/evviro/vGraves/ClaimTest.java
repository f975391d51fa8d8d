/*
 * Drives grave claims end to end on one shared test server. Each test kills a player carrying a
 * known kit and opens that player's newest grave through the main menu. It then clicks a view-menu
 * button and checks the inventory, the balance, the saved player data, the remaining graves and
 * the last chat message. Ticket claims, paid claims with their currency checks, delayed payment
 * verification with its refund path, and giving a grave up are covered. The server lives for the
 * whole class, so every test uses its own player name and config.yml is written back after each
 * one.
 */
package hu.evviro.vGraves;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hu.evviro.vGraves.data.PlayerData;

import java.io.File;
import java.util.List;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.Material;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ExperienceOrb;
import org.bukkit.entity.Item;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.server.StandInPlayer;
import standin.server.StandInPlayerInventory;

/** Claims from the view menu (ticket 50, buy 51, give up 52), as guis/view.yml places them. */
class ClaimTest {
    @TempDir
    static File dir;
    static TestServer t;

    @BeforeAll
    static void start() {
        t = TestServer.withAllStandIns(dir);
    }

    @AfterEach
    void restoreConfig() {
        // Tests change config.yml through t.set; writing the starting config back after each test
        // keeps one test's pricing or limits from reaching the next.
        t.writeConfig(t.startConfig);
    }

    @AfterAll
    static void stop() {
        t.stop();
    }

    /** Sword in slot 0, 16 cobblestone in slot 5, a helmet, a shield in the offhand and 50 xp, then death. */
    private static StandInPlayer die(String name) {
        StandInPlayer p = t.join(name);
        // The give arguments are item, amount and slot; the helmet and shield assertions show that
        // slot 39 is the helmet and slot 40 the offhand.
        t.run("give " + name + " DIAMOND_SWORD 1 0");
        t.run("give " + name + " COBBLESTONE 16 5");
        t.run("give " + name + " IRON_HELMET 1 39");
        t.run("give " + name + " SHIELD 1 40");
        t.run("xp " + name + " 50");
        // The kill turns the whole kit into the player's grave, which the tests then read through
        // t.graves.
        t.run("kill " + name);
        return p;
    }

    private static void view(String name) {
        // Slot 10 of the main menu holds the newest grave, so the view menu opens on the grave
        // just made; later clicks on 50 to 52 go to that menu.
        t.run("sudo " + name + " vgraves");
        t.run("click " + name + " 10");
    }

    private static String last(StandInPlayer p) {
        // Only the most recent message counts; an empty message list would make get(-1) throw
        // IndexOutOfBoundsException.
        return p.getMessages().get(p.getMessages().size() - 1);
    }

    private static double balance(StandInPlayer p) {
        // The Vault balance is read as placeholder text and parsed as a double.
        return Double.parseDouble(PlaceholderAPI.setPlaceholders(p, "%vault_eco_balance%"));
    }

    /** Dies, gets the given balance and clicks the buy button; answers the grave's price. */
    private static long buy(StandInPlayer p, int money) {
        t.run("eco give " + p.getName() + " " + money);
        // The price is read before the click, since a successful claim removes the grave and
        // get(0) would then fail.
        long price = t.graves(p).get(0).getPrice();
        view(p.getName());
        t.run("click " + p.getName() + " 51");
        return price;
    }

    @Test
    void ticketClaimRestoresEverythingAndUsesOneTicket() {
        StandInPlayer p = die("Tia");
        // Two tickets, so a claim that uses exactly one leaves 1, as checked below.
        t.plugin.getGraveManager().addTickets(p.getUniqueId(), 2);
        t.run("give Tia DIRT 1 5");
        // Counting the drops now lets get(before) pick the first entity dropped by the claim
        // itself.
        int before = t.server.getDrops().size();
        view("Tia");
        t.run("click Tia 50");

        StandInPlayerInventory inv = p.getInventory();
        assertEquals(Material.DIAMOND_SWORD, inv.getItem(0).getType());
        assertEquals(Material.DIRT, inv.getItem(5).getType());
        assertEquals(Material.IRON_HELMET, inv.getHelmet().getType());
        assertEquals(Material.SHIELD, inv.getItemInOffHand().getType());
        assertEquals(50, p.getTotalExperience());
        // The cobblestone's slot was taken, so it lands at the player's feet.
        Item dropped = (Item) t.server.getDrops().get(before);
        assertEquals(Material.COBBLESTONE, dropped.getItemStack().getType());
        assertEquals(16, dropped.getItemStack().getAmount());
        // Locations are compared as text, so world and all three coordinates must match.
        assertEquals(p.getLocation().toString(), dropped.getLocation().toString());
        PlayerData data = t.plugin.getGraveManager().loadPlayerData(p.getUniqueId());
        // 2 tickets became 1, and the usage counter went from 0 to 1.
        assertEquals(1, data.getTickets());
        assertEquals(1, data.getTicketUsage());
        assertEquals(0, t.graves(p).size());
        assertEquals(t.lang("claim_ticket_success"), last(p));
    }

    @Test
    void ticketClaimWithoutTicketsKeepsTheGrave() {
        StandInPlayer p = die("Tom");
        view("Tom");
        t.run("click Tom 50");
        assertEquals(t.lang("claim_fail_ticket"), last(p));
        assertEquals(1, t.graves(p).size());
        assertNull(p.getInventory().getItem(0));
    }

    @Test
    void usageLimitsReachedTakeNothing() {
        // With both maximums at 0 the first use is already over the limit, so both messages read 0
        // used of 0.
        t.set("config.yml", "limitation.maximum_ticket_usage", 0);
        t.set("config.yml", "limitation.maximum_buy_usage", 0);
        StandInPlayer p = die("Lim");
        t.plugin.getGraveManager().addTickets(p.getUniqueId(), 1);
        view("Lim");
        t.run("click Lim 50");
        assertEquals(t.lang("ticket_limit_reached").replace("{ticket-limit-used}", "0").replace("{ticket-limit-max}", "0"), last(p));
        buy(p, 100);
        assertEquals(t.lang("purchase_limit_reached").replace("{purchase-limit-used}", "0").replace("{purchase-limit-max}", "0"), last(p));
        // Neither path took anything: the ticket count stays 1 and the 100 coins given by buy
        // remain.
        assertEquals(1, t.plugin.getGraveManager().getTickets(p.getUniqueId()));
        assertEquals(100, balance(p));
        assertEquals(1, t.graves(p).size());
        assertNull(p.getInventory().getItem(0));
    }

    @Test
    void paidClaimTakesThePriceAndRestoresTheItems() {
        StandInPlayer p = die("Pat");
        long price = buy(p, 100);
        assertEquals(t.lang("claim_success"), last(p));
        assertEquals(100 - price, balance(p));
        assertEquals(Material.DIAMOND_SWORD, p.getInventory().getItem(0).getType());
        assertEquals(Material.SHIELD, p.getInventory().getItemInOffHand().getType());
        assertEquals(0, t.graves(p).size());
        assertEquals(1, t.plugin.getGraveManager().loadPlayerData(p.getUniqueId()).getBuyUsage());
    }

    @Test
    void paidClaimWithTooLittleMoneyTakesNothing() {
        StandInPlayer p = die("Poor");
        long price = buy(p, 1);
        // One coin is below the price, so the claim is refused with the price and the currency
        // name Coins filled in, and the balance stays 1.
        assertEquals(t.lang("claim_fail_currency").replace("{price}", String.valueOf(price)).replace("{currency}", "Coins"), last(p));
        assertEquals(1, balance(p));
        assertEquals(1, t.graves(p).size());
        assertNull(p.getInventory().getItem(0));
    }

    @Test
    void fixedPriceMinusOneShowsPayClaimDisabledAndRefusesBuying() {
        // Fixed pricing with entry 1 set to -1 switches paying off: the buy slot shows gray dye
        // and a click moves no money.
        t.set("config.yml", "pricing.fix.enable", true);
        t.set("config.yml", "pricing.fix.values.1", -1);
        StandInPlayer p = die("Nob");
        buy(p, 100);
        assertEquals(Material.GRAY_DYE, p.getOpenInventory().getTopInventory().getItem(51).getType());
        assertEquals(t.lang("currency_claim_disabled"), last(p));
        assertEquals(100, balance(p));
        assertEquals(1, t.graves(p).size());
    }

    @Test
    void balanceChangeIsVerifiedWithinTheTolerance() {
        StandInPlayer p = die("Ver");
        long price = t.graves(p).get(0).getPrice();
        // The take command moves one coin less than the price.
        t.set("config.yml", "pricing.currency.take-command", "eco take %player% " + (price - 1));
        // The balance then drops by price - 1; under the default tolerance that one-coin gap fails
        // verification, and the grave and items stay put.
        buy(p, 100);
        assertEquals(t.lang("payment_failed"), last(p));
        assertNull(p.getInventory().getItem(0));
        assertEquals(1, t.graves(p).size());

        // A tolerance of 1.5 accepts the one-coin gap, so the next purchase, with one more coin
        // given, claims.
        t.set("config.yml", "pricing.currency.balance_check_tolerance", 1.5);
        buy(p, 1);
        assertEquals(t.lang("claim_success"), last(p));
        assertEquals(Material.DIAMOND_SWORD, p.getInventory().getItem(0).getType());
    }

    @Test
    void apiWithdrawOfAFractionalAmountTakesItAllAndPassesVerification() {
        StandInPlayer p = t.join("Fra");
        t.run("eco give Fra 100");
        // Withdraw answers true and the whole 9.99 leaves: 100 - 9.99 = 90.01, compared within
        // 1e-9 because a double cannot hold that value exactly.
        assertTrue(t.plugin.getApi().getCurrencyHandler().withdraw(p, 9.99));
        assertEquals(90.01, balance(p), 1e-9);
    }

    @Test
    void withoutVerificationATakeCommandThatMovesNothingStillClaims() {
        // papi parse only prints the parsed text, so this take command moves no coins.
        t.set("config.yml", "pricing.currency.take-command", "papi parse %player% %amount%");
        t.set("config.yml", "pricing.currency.verify_balance_change", false);
        StandInPlayer p = die("Nov");
        buy(p, 100);
        assertEquals(t.lang("claim_success"), last(p));
        assertEquals(100, balance(p));
        assertEquals(Material.DIAMOND_SWORD, p.getInventory().getItem(0).getType());
    }

    @Test
    void requireExactNeedsTheBalanceToEqualThePrice() {
        t.set("config.yml", "pricing.currency.require_exact", true);
        StandInPlayer p = die("Exa");
        // 1000 coins is more than the price, so require_exact refuses the first attempt.
        long price = buy(p, 1000);
        assertEquals(t.lang("claim_fail_currency").replace("{price}", String.valueOf(price)).replace("{currency}", "Coins"), last(p));
        // Taking 1000 - price leaves exactly the price; the view menu is still open, so clicking
        // 51 again retries and brings the balance to 0.
        t.run("eco take Exa " + (1000 - price));
        t.run("click Exa 51");
        assertEquals(t.lang("claim_success"), last(p));
        assertEquals(0, balance(p));
    }

    @Test
    void delayedVerificationClaimsOnlyAfterTheTicks() {
        t.set("config.yml", "pricing.currency.verification_delay_ticks", 5);
        StandInPlayer p = die("Del");
        buy(p, 100);
        // Four of the five delay ticks leave the grave and the inventory untouched; the fifth tick
        // verifies the payment and claims.
        t.run("tick 4");
        assertNull(p.getInventory().getItem(0));
        assertEquals(1, t.graves(p).size());
        t.run("tick 1");
        assertEquals(t.lang("claim_success"), last(p));
        assertEquals(Material.DIAMOND_SWORD, p.getInventory().getItem(0).getType());
        assertEquals(0, t.graves(p).size());
    }

    @Test
    void graveGoneAfterPaymentRefundsThroughTheGiveCommand() {
        t.set("config.yml", "pricing.currency.verification_delay_ticks", 5);
        StandInPlayer p = die("Ref");
        long price = buy(p, 100);
        // The price is taken at click time, before the delay ends.
        assertEquals(100 - price, balance(p));
        // Removing the grave during the delay leaves the verified payment with nothing to claim.
        t.plugin.getGraveManager().removeGrave(p.getUniqueId(), t.graves(p).get(0).getId());
        t.run("tick 5");
        // After the first 5 ticks the give command has returned the coins, so the balance is back
        // to 100 and no item came back.
        assertEquals(100, balance(p));
        assertNull(p.getInventory().getItem(0));
        // The refund is verified after the same delay before the player hears of it.
        t.run("tick 5");
        assertEquals(t.lang("claim_failed"), last(p));
    }

    @Test
    void giveUpDropsItemsAndXpWhereThePlayerDied() {
        StandInPlayer p = t.join("Gus");
        t.run("give Gus DIAMOND_SWORD 1 0");
        t.run("give Gus IRON_HELMET 1 39");
        t.run("xp Gus 30");
        // The teleport moves the death point, so the give-up drops must land at 100 70 -50 rather
        // than at spawn.
        t.run("tp Gus 100 70 -50");
        t.run("kill Gus");
        int before = t.server.getDrops().size();
        view("Gus");
        t.run("click Gus 52");

        // Only the entities dropped by the click: the sword, then the helmet, then one 30 xp orb.
        List<Entity> drops = t.server.getDrops().subList(before, t.server.getDrops().size());
        assertEquals(3, drops.size());
        assertEquals(Material.DIAMOND_SWORD, ((Item) drops.get(0)).getItemStack().getType());
        assertEquals(Material.IRON_HELMET, ((Item) drops.get(1)).getItemStack().getType());
        assertEquals(30, ((ExperienceOrb) drops.get(2)).getExperience());
        drops.forEach(drop -> assertEquals("world 100.0 70.0 -50.0", drop.getLocation().toString()));
        // Giving up also removes the grave.
        assertEquals(0, t.graves(p).size());
        assertEquals(t.lang("grave_give_up"), last(p));
    }
}
