/*
 * Tests grave pricing and message formatting against one TestServer started once in a temporary
 * folder for the whole class. The die helper drives a death through console commands and returns
 * the grave it left. Settings are changed through t.set, which saves the YAML file and runs the
 * admin reload, so each new value applies from the next death.
 */
package hu.evviro.vGraves;

import static org.junit.jupiter.api.Assertions.assertEquals;

import hu.evviro.vGraves.data.Grave;
import hu.evviro.vGraves.data.PlayerData;
import hu.evviro.vGraves.lang.LangManager;

import java.io.File;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.server.StandInPlayer;

class RulesTest {

    @TempDir
    static File dir;
    static TestServer t;

    @BeforeAll
    static void start() {
        t = new TestServer(dir);
    }

    /** A death with the given number of single items; answers the new grave. */
    static Grave die(StandInPlayer player, int items) {
        // Each item goes into its own slot, starting at 0, so the item count of the grave equals
        // the argument.
        for (int slot = 0; slot < items; slot++) {
            t.run("give " + player.getName() + " DIRT 1 " + slot);
        }
        t.run("kill " + player.getName());
        // Index 0 must be the grave just made, so this relies on the newest grave coming first in
        // the list.
        return t.graves(player).get(0);
    }

    @Test
    void priceIsCappedAndFixedPricesFollowTheNextClaimNumber() {
        StandInPlayer cap = t.join("Cap");
        t.set("config.yml", "pricing.calculate.max_price", 40);
        // Uncapped: ceil((10 + 5 * 2) * 1.25^4) = 49.
        assertEquals(40, die(cap, 5).getPrice());

        // A fresh player starts with buy usage 0.
        StandInPlayer fix = t.join("Fix");
        t.set("config.yml", "pricing.fix.enable", true);
        assertEquals(100, die(fix, 1).getPrice());
        PlayerData data = t.plugin.getGraveManager().loadPlayerData(fix.getUniqueId());
        // The buy usage changes which fixed price applies: 0, 1 and 3 give 100, 250 and 12 here.
        data.setBuyUsage(1);
        assertEquals(250, die(fix, 1).getPrice());
        data.setBuyUsage(3);
        assertEquals(12, die(fix, 1).getPrice());
        t.set("config.yml", "pricing.calculate.enable", false);
        // With calculated pricing off, -1 is expected even though fixed pricing is still on.
        assertEquals(-1, die(fix, 1).getPrice());
        // Both flags are restored because the server is shared with the other test in this class,
        // and the test order is not fixed.
        t.set("config.yml", "pricing.calculate.enable", true);
        t.set("config.yml", "pricing.fix.enable", false);
    }

    @Test
    void formatMessageTurnsAmpersandAndHexCodesIntoSectionCodes() {
        // Worked trace: &C becomes §c (the code letter is lowercased), &l becomes §l, and &#FF00aa
        // becomes §x followed by §f§f§0§0§a§a. &z is not a known code, so it stays as it is.
        assertEquals("§c§lHi §x§f§f§0§0§a§aX &z", LangManager.formatMessage("&C&lHi &#FF00aaX &z"));
    }
}
