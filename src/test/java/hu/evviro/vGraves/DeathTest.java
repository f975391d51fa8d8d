/*
 * Checks what a death does under the grave rules. Exception items, matched by name part, full
 * name, lore and model data, drop as usual. Everything else goes into one grave, which records
 * slots, armour, offhand, xp, price, expiry and location. The grave permission, keepInventory and
 * a WorldGuard keep-inventory flag each leave no grave. The tests share one server; the last test
 * stops it and starts a fresh one in the same directory without WorldGuard, so it is pinned to run
 * last.
 */
package hu.evviro.vGraves;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hu.evviro.vGraves.data.Grave;
import hu.evviro.vGraves.data.SavedItem;
import hu.evviro.vGraves.model.ItemSerializer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Consumer;

import org.bukkit.Material;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;
import standin.server.StandInPlayer;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DeathTest {

    @TempDir
    static File dir;
    static TestServer t;

    @BeforeAll
    static void start() {
        t = TestServer.withAllStandIns(dir);
        // The exception rules and the grave permission are set once before any death; they live in
        // config.yml and so survive the restart in the last test.
        t.set("config.yml", "exception-items.in-name", List.of("keep"));
        t.set("config.yml", "exception-items.name", List.of("&6Soul &lGem"));
        t.set("config.yml", "exception-items.in-description", List.of("soulbound"));
        t.set("config.yml", "exception-items.model-data", List.of(42));
        t.set("config.yml", "grave-permissions", List.of("vgraves.nograve"));
    }

    static Material type(SavedItem saved) {
        // Decodes the stored Base64 back into an ItemStack to read its material.
        return ItemSerializer.itemFromBase64(saved.getItemBase64()).getType();
    }

    /** Puts the item in the slot after changing its meta through the API, as the give verb sets only a name. */
    static void set(StandInPlayer player, int slot, ItemStack item, Consumer<ItemMeta> change) {
        // getItemMeta hands out a copy, so changes reach the item only through setItemMeta.
        ItemMeta meta = item.getItemMeta();
        change.accept(meta);
        item.setItemMeta(meta);
        player.getInventory().setItem(slot, item);
    }

    /** Dies with 3 dirt and 30 xp at spawn; answers the drops as the server left them, then the graves and what the player kept. */
    static List<String> dieWithDirt(String name) {
        // The player must already have joined, as getKnownPlayer looks them up by name.
        StandInPlayer player = t.server.getKnownPlayer(name);
        // Clearing first leaves only this death's drops in the list.
        t.server.getDrops().clear();
        t.run("give " + name + " DIRT 3 0");
        t.run("xp " + name + " 30");
        t.run("kill " + name);
        // Copied into a mutable list so the summary line can be appended.
        List<String> left = new ArrayList<>(t.server.getDrops().stream().map(Object::toString).toList());
        // The kept item prints as ItemStack's toString, or null when the slot was emptied.
        left.add(t.graves(player).size() + " graves, kept " + player.getInventory().getItem(0) + " and " + player.getTotalExperience() + " xp");
        return left;
    }

    @Test
    void deathMovesEverythingButExceptionItemsIntoOneGrave() {
        StandInPlayer dora = t.join("Dora");
        // Each line is item, amount, slot and an optional display name: the torch's Keep Me
        // matches the in-name rule keep despite the capital, and the § codes on the gold ingot
        // match the & codes of the name rule.
        for (String line : List.of("DIAMOND_SWORD 1 0", "DIRT 5 20", "IRON_BOOTS 1 36", "IRON_HELMET 1 39", "SHIELD 1 40", "TORCH 1 5 Keep Me",
                "GOLD_INGOT 1 6 §6Soul §lGem")) {
            t.run("give Dora " + line);
        }
        set(dora, 7, new ItemStack(Material.EMERALD), meta -> meta.setLore(List.of("§7Found in a crypt", "§5§osoulbound")));
        set(dora, 8, new ItemStack(Material.APPLE), meta -> meta.setCustomModelData(42));
        t.run("xp Dora 30");
        // Moved off spawn so the grave's coordinates can be checked.
        t.run("tp Dora 10 70 -5");
        // Cleared so only the kill's drops are listed.
        t.server.getDrops().clear();
        t.run("kill Dora");

        List<Grave> graves = t.graves(dora);
        assertEquals(1, graves.size());
        Grave grave = graves.get(0);
        Map<Integer, Material> items = new TreeMap<>();
        grave.getItems().forEach(saved -> items.put(saved.getInventorySlot(), type(saved)));
        // Only slots 0 and 20 were stored; the torch and gold in slots 5 and 6 and the emerald and
        // apple in 7 and 8 were exceptions and dropped.
        assertEquals(Map.of(0, Material.DIAMOND_SWORD, 20, Material.DIRT), items);
        Map<String, Material> armor = new TreeMap<>();
        grave.getArmorItems().forEach(saved -> armor.put(saved.getEquipmentSlot(), type(saved)));
        assertEquals(Map.of("BOOTS", Material.IRON_BOOTS, "HELMET", Material.IRON_HELMET), armor);
        assertEquals(Material.SHIELD, type(grave.getOffhandItem()));
        assertEquals(30, grave.getXp());
        // Five stored stacks with the bundled pricing: ceil((10 + 5 * 2) * 1.25^4) = 49.
        assertEquals(49, grave.getPrice());
        // With the config as set here, a grave expires 24 hours after creation.
        assertEquals(grave.getCreatedAt().plusHours(24), grave.getExpiresAt());
        assertEquals(List.of("world", 10.0, 70.0, -5.0), List.of(grave.getWorldName(), grave.getX(), grave.getY(), grave.getZ()));

        // One exception item for each rule: in-name, name (colour codes on both sides), in-description, model-data.
        assertEquals(List.of(Material.TORCH, Material.GOLD_INGOT, Material.EMERALD, Material.APPLE),
                t.server.getDrops().stream().map(drop -> assertInstanceOf(Item.class, drop).getItemStack().getType()).toList());
        assertTrue(dora.getMessages().contains(t.lang("on_death")));
    }

    @Test
    void optOutsLeaveNoGraveAndTakeNothing() {
        t.join("Ed");
        t.run("perm Ed vgraves.nograve true");
        // With the permission the death goes the usual way: three dirt and an xp orb at spawn, no
        // grave, nothing kept.
        assertEquals(List.of("item DIRT x3 at world 0.0 64.0 0.0", "orb 21 xp at world 0.0 64.0 0.0", "0 graves, kept null and 0 xp"),
                dieWithDirt("Ed"));

        t.join("Fay");
        t.run("gamerule keepInventory true");
        List<String> fay = dieWithDirt("Fay");
        // The gamerule is turned back off so later deaths make graves again.
        t.run("gamerule keepInventory false");
        assertEquals(List.of("0 graves, kept ItemStack{DIRT x 3} and 30 xp"), fay);

        // The region flag keeps the inventory and experience, as keepInventory does.
        t.join("Gus");
        // The region spans 100 to 110 on x and z, so the teleport to 105 64 105 lands inside it.
        t.run("rg define safe 100 0 100 110 255 110");
        t.run("rg flag safe keep-inventory allow");
        t.run("tp Gus 105 64 105");
        assertEquals(List.of("0 graves, kept ItemStack{DIRT x 3} and 30 xp"), dieWithDirt("Gus"));
    }

    @Test
    @Order(Integer.MAX_VALUE)
    void withoutWorldGuardADeathMakesAGraveAndThePermissionStillOptsOut() {
        // Stopping first frees the plugin so the new server can start it again on the same
        // directory.
        t.stop();
        // No WorldGuard: VGraves registers PlayerDeathListenerWithoutWorldGuard; config.yml keeps grave-permissions.
        t = new TestServer(dir);
        t.join("Hal");
        // One grave, an empty slot and 0 xp: the dirt and xp all went into the grave.
        assertEquals(List.of("1 graves, kept null and 0 xp"), dieWithDirt("Hal"));
        t.join("Ida");
        t.run("perm Ida vgraves.nograve true");
        assertEquals(List.of("item DIRT x3 at world 0.0 64.0 0.0", "orb 21 xp at world 0.0 64.0 0.0", "0 graves, kept null and 0 xp"),
                dieWithDirt("Ida"));
    }
}
