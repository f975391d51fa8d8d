/*
 * Runs /vgravesadmin and the admin grave menus against one test server shared by every test. Ada
 * is an operator who drives commands through sudo and clicks slots in the admin view. Each test
 * joins its own players, lets them die through kill so that graves appear, and then checks Ada's
 * last message against lang text, inventories and the grave lists read back from storage. After
 * each test the starting config is written back, so changed settings do not leak into later tests.
 */
package hu.evviro.vGraves;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hu.evviro.vGraves.data.Grave;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.server.StandInPlayer;
import standin.server.StandInServer;

/** /vgravesadmin and the admin menus (admin view: 50 claim to self, 51 to the owner, 52 delete, 53 back). */
class AdminTest {
    /**
     * This is static because one directory and one server serve every test in the class. Joined
     * players and their graves carry over, which is why each test uses its own names.
     */
    @TempDir
    static File dir;
    static TestServer t;
    static StandInPlayer admin;

    @BeforeAll
    static void start() {
        t = TestServer.withAllStandIns(dir);
        admin = t.join("Ada");
        // As an operator, Ada has vgraves.admin and the admin menu permissions unless a test
        // removes them with perm.
        t.run("op Ada");
    }

    @BeforeEach
    void emptyAdmin() {
        // These are cleared before each test, so last(admin) and slot 0 reflect only the current
        // test.
        admin.getInventory().clear();
        admin.getMessages().clear();
    }

    @AfterEach
    void restoreConfig() {
        // This restores the starting config after each test, undoing changes such as max_saves or
        // the self-claim setting.
        t.writeConfig(t.startConfig);
    }

    @AfterAll
    static void stop() {
        t.stop();
    }

    /** A player who dies with a sword in slot 0. */
    private static StandInPlayer victim(String name) {
        StandInPlayer p = t.join(name);
        // The arguments put one sword in slot 0, so the claim tests can check slot 0 of whoever
        // receives it.
        t.run("give " + name + " DIAMOND_SWORD 1 0");
        t.run("kill " + name);
        return p;
    }

    private static void adminView(String target) {
        t.run("sudo Ada vgravesadmin graves " + target);
        // In these tests slot 10 of the admin list holds the first grave as a chest, and clicking
        // it opens that grave's admin view.
        t.run("click Ada 10");
    }

    private static String last(StandInPlayer p) {
        // This throws when the player has received no message, so a missing reply fails the test.
        return p.getMessages().get(p.getMessages().size() - 1);
    }

    private static String msg(String key, String name, String id) {
        // This builds the expected reply the way the plugin fills the {player} and {grave_id}
        // placeholders.
        return t.lang(key).replace("{player}", name).replace("{grave_id}", id);
    }

    @Test
    void reloadRereadsTheConfigFromDiskAndADeathBeyondMaxSavesDropsTheOldestGrave() throws IOException {
        // The config is written straight to disk, and the reload must read it back. The reply is
        // compared after colour codes are stripped from the console output.
        Files.writeString(t.config(), t.startConfig.replace("max_saves: 5", "max_saves: 2"));
        assertTrue(t.run("vgravesadmin reload").contains(StandInServer.strip(t.lang("commands.admin.reloaded"))));
        StandInPlayer p = t.join("Max");
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            t.run("give Max DIRT");
            t.run("kill Max");
            // The newest grave sits at index 0, so ids is built newest first. After three deaths
            // with max_saves 2 the ids are [c, b, a], and only [c, b] should remain.
            ids.add(0, t.graves(p).get(0).getId());
        }
        assertEquals(ids.subList(0, 2), t.graves(p).stream().map(Grave::getId).toList());

        // at 0 a first death still makes its grave
        t.writeConfig(t.startConfig.replace("max_saves: 5", "max_saves: 0"));
        StandInPlayer z = t.join("Zero");
        t.run("give Zero DIRT");
        t.run("kill Zero");
        assertEquals(1, t.graves(z).size());
    }

    @Test
    void reloadWhoseStorageCannotStartLeavesDeathsToVanillaUntilAGoodReload() {
        // Per the test name, these settings reach the plugin through a reload, and the reload
        // cannot start storage because the driver class does not exist.
        t.set("database.yml", "storage.Type", "H2");
        t.set("database.yml", "storage.Driver Class", "no.such.Driver");
        StandInPlayer p = t.join("Lost");
        t.run("give Lost DIRT 1 0");
        // the closed H2 storage is not used: the items drop instead of going into a grave nobody saves
        assertTrue(t.run("kill Lost").contains("Lost dropped 1 item stacks"));
        t.set("database.yml", "storage.Driver Class", "");
        // Switching back to LOCAL storage gives a working reload, and the next death makes a grave
        // again.
        t.set("database.yml", "storage.Type", "LOCAL");
        t.run("give Lost DIRT 1 0");
        t.run("kill Lost");
        assertEquals(1, t.graves(p).size());
    }

    @Test
    void tabCompletionOffersSubcommandsThenOnlinePlayers() {
        t.join("Tab");
        assertEquals(List.of("reload", "graves", "giveticket"), t.server.tabComplete(admin, "vgravesadmin "));
        // The console has the admin permission as well, so it gets completions too.
        assertEquals(List.of("reload"), t.server.tabComplete(t.server.getConsoleSender(), "vgravesadmin r"));
        assertEquals(List.of("Tab"), t.server.tabComplete(admin, "vgravesadmin giveticket Ta"));
        assertTrue(t.server.tabComplete(admin, "vgravesadmin graves ").containsAll(List.of("Ada", "Tab")));
        // A freshly joined player lacks vgraves.admin and so gets an empty list.
        assertEquals(List.of(), t.server.tabComplete(t.join("Tia"), "vgravesadmin "));
    }

    @Test
    void commandRefusalsAndUsage() {
        StandInPlayer p = t.join("Nop");
        t.run("perm Nop vgraves.admin false");
        t.run("sudo Nop vgravesadmin reload");
        assertEquals(t.lang("commands.admin.no_permission"), last(p));

        // These cover each usage branch: no subcommand, an unknown one, graves without a target,
        // giveticket without a value, and giveticket with too many arguments.
        for (String args : List.of("", "bogus", "graves", "giveticket Ada", "giveticket Ada 1 2 3")) {
            t.run("sudo Ada vgravesadmin " + args);
            assertEquals(t.lang("commands.admin.usage"), last(admin), args);
        }
        // Ghost never joined, so getPlayerExact finds nobody.
        t.run("sudo Ada vgravesadmin giveticket Ghost 1");
        assertEquals(t.lang("commands.admin.target_not_online").replace("{player}", "Ghost"), last(admin));
        t.run("sudo Ada vgravesadmin giveticket Ada x");
        assertEquals(t.lang("commands.admin.invalid_number").replace("{value}", "x"), last(admin));
        // A value of 1 is fine, but an amount of 0 is refused the same way as non-numeric text,
        // and no ticket reaches slot 0.
        t.run("sudo Ada vgravesadmin giveticket Ada 1 0");
        assertEquals(t.lang("commands.admin.invalid_number").replace("{value}", "0"), last(admin));
        assertNull(admin.getInventory().getItem(0));

        String onlyPlayers = StandInServer.strip(t.lang("commands.only_players"));
        // Both commands run from the console here, which has no player menu to open.
        assertTrue(t.run("vgraves").contains(onlyPlayers));
        assertTrue(t.run("vgravesadmin graves Nop").contains(onlyPlayers));
    }

    @Test
    void deleteNeedsItsPermission() {
        StandInPlayer v = victim("Vd");
        String id = t.graves(v).get(0).getId();
        // Ada keeps vgraves.admin but loses only the delete permission, so clicking 52 is refused
        // and the grave stays.
        t.run("perm Ada vgraves.admin.graves.delete false");
        adminView("Vd");
        t.run("click Ada 52");
        assertEquals(t.lang("commands.admin.no_permission"), last(admin));
        assertEquals(1, t.graves(v).size());

        t.run("perm Ada vgraves.admin.graves.delete true");
        // The admin view is still open after the refusal, so the same slot is clicked again
        // without reopening it.
        t.run("click Ada 52");
        assertEquals(msg("commands.admin.grave_deleted", "Vd", id), last(admin));
        assertEquals(0, t.graves(v).size());
    }

    @Test
    void claimToSelfKeepsOrConsumesTheGraveBySetting() {
        StandInPlayer v = victim("Vs");
        String id = t.graves(v).get(0).getId();
        adminView("Vs");
        // With the setting at its starting value, Ada gets the sword and Vs still has one grave.
        t.run("click Ada 50");
        assertEquals(msg("commands.admin.grave_claimed_self", "Vs", id), last(admin));
        assertEquals(Material.DIAMOND_SWORD, admin.getInventory().getItem(0).getType());
        assertEquals(1, t.graves(v).size());

        // With consume turned on, the same click gives the sword and removes the grave.
        t.set("config.yml", "settings.admin_self_claim_consumes_grave", true);
        admin.getInventory().clear();
        adminView("Vs");
        t.run("click Ada 50");
        assertEquals(Material.DIAMOND_SWORD, admin.getInventory().getItem(0).getType());
        assertEquals(0, t.graves(v).size());
    }

    @Test
    void claimToOnlineTargetGivesTheItemsBack() {
        StandInPlayer v = victim("Vt");
        String id = t.graves(v).get(0).getId();
        adminView("Vt");
        // Slot 51 sends the contents to the online owner and removes the grave. Both the admin and
        // the owner get a message.
        t.run("click Ada 51");
        assertEquals(Material.DIAMOND_SWORD, v.getInventory().getItem(0).getType());
        assertNull(admin.getInventory().getItem(0));
        assertEquals(0, t.graves(v).size());
        assertEquals(msg("commands.admin.grave_claimed_target", "Vt", id), last(admin));
        assertEquals(msg("commands.admin.target_grave_claimed", "Vt", id), last(v));
    }

    @Test
    void claimToOfflineTargetIsRefusedAndBackReturnsToTheList() {
        StandInPlayer v = victim("Vo");
        // Vo is offline before the menu opens, so the claim to the owner is refused and the grave
        // is kept.
        t.run("quit Vo");
        adminView("Vo");
        t.run("click Ada 51");
        assertEquals(t.lang("commands.admin.target_not_online").replace("{player}", "Vo"), last(admin));
        assertEquals(1, t.graves(v).size());

        // Slot 53 goes back to the list, whose title shows the target and page 1/1, with the grave
        // still shown at slot 10.
        t.run("click Ada 53");
        assertEquals("VGraves Admin - Vo (1/1)", StandInServer.strip(admin.getOpenInventory().getTitle()));
        assertEquals(Material.CHEST, admin.getOpenInventory().getTopInventory().getItem(10).getType());
    }
}
