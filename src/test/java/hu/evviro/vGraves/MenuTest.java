/*
 * Checks the main and view menus through the player's open top inventory. It covers graves listed
 * newest first in the configured slots, the paging arrows, the empty state, the view menu layout,
 * and the view_requirement expressions that show or hide an item. One server serves all tests, and
 * each test uses its own player.
 */
package hu.evviro.vGraves;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import hu.evviro.vGraves.data.Grave;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.server.StandInPlayer;
import standin.server.StandInServer;

class MenuTest {

    @TempDir
    static File dir;
    static TestServer t;

    @BeforeAll
    static void start() {
        t = TestServer.withAllStandIns(dir);
    }

    static ItemStack at(StandInPlayer player, int slot) {
        return player.getOpenInventory().getTopInventory().getItem(slot);
    }

    static Material type(StandInPlayer player, int slot) {
        ItemStack item = at(player, slot);
        return item == null ? null : item.getType();
    }

    static String name(StandInPlayer player, int slot) {
        // strip removes colour codes so the display name compares to plain text.
        return StandInServer.strip(at(player, slot).getItemMeta().getDisplayName());
    }

    /** Newest first, sorted here rather than by the plugin. */
    static List<Grave> graves(StandInPlayer player) {
        // Sorted in a new list, leaving the manager's list as it was.
        List<Grave> graves = new ArrayList<>(t.plugin.getGraveManager().getPlayerGraves(player.getUniqueId()));
        graves.sort(Comparator.comparing(Grave::getCreatedAt).reversed());
        return graves;
    }

    static void die(String name, int times) {
        for (int i = 0; i < times; i++) {
            // One dirt in slot 7 before each death, so every death has something to store.
            t.run("give " + name + " DIRT 1 7");
            t.run("kill " + name);
        }
    }

    @Test
    void mainMenuListsGravesNewestFirstAndOpensTheViewMenu() {
        StandInPlayer hal = t.join("Hal");
        die("Hal", 2);
        for (String line : List.of("DIAMOND_SWORD 1 0", "BREAD 3 20", "IRON_BOOTS 1 36", "IRON_HELMET 1 39", "SHIELD 1 40")) {
            t.run("give Hal " + line);
        }
        t.run("kill Hal");
        t.run("sudo Hal vgraves");
        List<Grave> graves = graves(hal);
        // The three graves fill slots 10 to 12, the newest in slot 10.
        for (int i = 0; i < 3; i++) {
            assertEquals("Grave " + graves.get(i).getId(), name(hal, 10 + i));
        }

        // Clicking slot 10 opens the newest grave, the one with the sword kit.
        t.run("click Hal 10");
        assertEquals(Material.DIAMOND_SWORD, type(hal, 0));
        assertEquals(3, at(hal, 20).getAmount());
        // Boots at 45, helmet at 48, shield at 49 and the buy button as a sunflower at 51.
        assertEquals(List.of(Material.IRON_BOOTS, Material.IRON_HELMET, Material.SHIELD, Material.SUNFLOWER),
                List.of(type(hal, 45), type(hal, 48), type(hal, 49), type(hal, 51)));
        // Slot 46, between the boots and the helmet, stays empty since only those two pieces were
        // worn.
        assertNull(at(hal, 46));
    }

    @Test
    void pagingShowsNextUpToTheLastPageAndPreviousAfterTheFirst() {
        // Two grave slots per page, so three graves need two pages.
        t.set("guis/main.yml", "items.grave.slots", List.of("10-11"));
        StandInPlayer pia = t.join("Pia");
        die("Pia", 3);
        t.run("sudo Pia vgraves");
        // On page one both slots are filled, with a next arrow at 53 and no previous arrow at 45.
        assertEquals(List.of(Material.CHEST, Material.CHEST, Material.ARROW), List.of(type(pia, 10), type(pia, 11), type(pia, 53)));
        assertNull(at(pia, 45));

        t.run("click Pia 53");
        // Page two holds only the oldest grave, index 2 in newest-first order, with a previous
        // arrow and no next arrow.
        assertEquals("Grave " + graves(pia).get(2).getId(), name(pia, 10));
        assertEquals(Material.ARROW, type(pia, 45));
        assertNull(at(pia, 11));
        assertNull(at(pia, 53));
        t.run("click Pia 45");
        assertEquals(Material.ARROW, type(pia, 53));
        // Puts the bundled slot list back for later tests; an assertion failure above skips this.
        t.set("guis/main.yml", "items.grave.slots", List.of("10-16", "19-25", "28-34"));
    }

    @Test
    void noGraveShowsTheEmptyState() {
        StandInPlayer ivy = t.join("Ivy");
        t.run("sudo Ivy vgraves");
        assertEquals(Material.BARRIER, type(ivy, 22));
        assertNull(at(ivy, 10));
        assertNull(at(ivy, 53));
    }

    @Test
    void viewRequirementExpressions() throws Exception {
        Map<String, Boolean> rules = new LinkedHashMap<>();
        rules.put("{mode} == 'player' and not {pages} > 1", true);
        rules.put("\"A b\" == 'a B' && 2,5 >= 2.5", true);
        // True only if and binds before or: yes or (no and no) is true, while reading left to
        // right, (yes or no) and no, would be false.
        rules.put("yes or no and no", true);
        rules.put("10 > 9 and !(b < a)", true);
        // 0 counts as false, as does the unclosed bracket below, so both items stay hidden.
        rules.put("false or 0", false);
        rules.put("(1 == 1", false);
        File file = new File(t.plugin.getDataFolder(), "guis/main.yml");
        YamlConfiguration gui = YamlConfiguration.loadConfiguration(file);
        int slot = 0;
        for (String rule : rules.keySet()) {
            // Each rule gets its own item, in slots 0 to 5 in insertion order; the LinkedHashMap
            // keeps that order for the check loop.
            gui.set("items.r" + slot + ".slot", slot);
            gui.set("items.r" + slot++ + ".view_requirement", rule);
        }
        gui.save(file);
        // Reload so the menu file is read again before the menu opens.
        t.run("vgravesadmin reload");
        StandInPlayer kai = t.join("Kai");
        t.run("sudo Kai vgraves");
        slot = 0;
        for (Map.Entry<String, Boolean> rule : rules.entrySet()) {
            // An item is present exactly when its rule is true; the message names the rule that
            // failed.
            assertEquals(rule.getValue(), at(kai, slot++) != null, rule.getKey());
        }
    }
}
