/*
 * Exercises the parts other plugins use: PlaceholderAPI placeholders, the VGravesApi service and
 * the grave events. A listener registered once records created, claimed and ticket-change events
 * as text, so each test can clear the list and compare the whole sequence. All tests share one
 * server, and a config change made in one test stays for the next.
 */
package hu.evviro.vGraves;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import hu.evviro.vGraves.api.VGravesApi;
import hu.evviro.vGraves.api.event.GraveClaimedEvent;
import hu.evviro.vGraves.api.event.GraveCreatedEvent;
import hu.evviro.vGraves.api.event.GraveTicketsChangedEvent;
import hu.evviro.vGraves.data.GraveManager;
import hu.evviro.vGraves.data.PlayerData;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.server.StandInPlayer;

class PlaceholderApiTest {

    @TempDir
    static File dir;
    static TestServer t;
    static final List<String> events = new ArrayList<>();

    @BeforeAll
    static void start() {
        t = new TestServer(dir, "PlaceholderAPI");
        // another plugin's listener, as it would register it
        Bukkit.getPluginManager().registerEvents(new Listener() {
            @EventHandler
            public void on(GraveCreatedEvent e) {
                events.add("created " + e.getPlayer().getName() + " " + e.getGrave().getId() + " " + e.getCause());
            }

            @EventHandler
            public void on(GraveClaimedEvent e) {
                events.add("claimed " + e.getReceiver().getName() + " " + e.getGrave().getId() + " " + e.getCause() + " " + e.isConsumed());
            }

            @EventHandler
            public void on(GraveTicketsChangedEvent e) {
                events.add("tickets " + e.getOldTickets() + ">" + e.getNewTickets() + " " + e.getCause());
            }
        }, t.plugin);
    }

    @AfterAll
    static void stop() {
        t.stop();
    }

    static VGravesApi api() {
        // Looks the API up through Bukkit's ServicesManager, as an outside plugin would.
        return Bukkit.getServer().getServicesManager().load(VGravesApi.class);
    }

    @Test
    void placeholdersShowTicketsGravesAndTicketLimit() {
        UUID id = t.join("Pia").getUniqueId();
        t.run("give Pia APPLE 1 0");
        t.run("kill Pia");
        api().addTickets(id, 2);
        String line = "papi parse Pia %vgraves_tickets%/%vgraves_mygraves%/%vgraves_ticket_limit_max%";
        // With no usage limit set, the max placeholder shows the infinite-use text from the lang
        // file.
        assertEquals("2/1/" + t.lang("infinite-use"), t.run(line).strip());
        t.set("config.yml", "limitation.maximum_ticket_usage", 3);
        assertEquals("2/1/3", t.run(line).strip());
        // with no player only the keys that need none answer
        assertEquals("5//3", t.run("papi parse --null %vgraves_maxgraves%/%vgraves_mygraves%/%vgraves_ticket_limit_max%").strip());
    }

    @Test
    void listenerGetsCreatedAndClaimedEvents() {
        StandInPlayer p = t.join("Evi");
        events.clear();
        t.run("give Evi GOLD_INGOT 4 7");
        t.run("kill Evi");
        String grave = api().getGraves(p.getUniqueId()).get(0).getId();
        api().addTickets(p.getUniqueId(), 1);
        // The claim answers SUCCESS, and the gold goes back to slot 7 where it was.
        assertEquals(GraveManager.TicketClaimResult.SUCCESS, api().claimWithTicket(p.getUniqueId(), grave, p));
        assertEquals(Material.GOLD_INGOT, p.getInventory().getItem(7).getType());
        // Order: created on death, addTickets 0>1 from the API, the claim spends it 1>0, then
        // claimed with consumed true.
        assertEquals(List.of("created Evi " + grave + " DEATH", "tickets 0>1 API", "tickets 1>0 TICKET_CLAIM",
                "claimed Evi " + grave + " TICKET_CLAIM true"), events);
    }

    @Test
    void apiTicketsClampAtZeroAndQuitSavesAndUnloads() throws Exception {
        UUID id = t.join("Quin").getUniqueId();
        events.clear();
        api().addTickets(id, 5);
        // A negative add leaves the count at 5 but still fires an event, 5>5.
        api().addTickets(id, -3);
        api().removeTickets(id, 2);
        // Removing 9 from 3 stops at 0 instead of going negative.
        api().removeTickets(id, 9);
        assertEquals(0, api().getTickets(id));
        assertEquals(List.of("tickets 0>5 API", "tickets 5>5 API", "tickets 5>3 API", "tickets 3>0 API"), events);
        // a change made in the cache only reaches the file when the player quits
        PlayerData cached = api().getPlayerData(id);
        // Changed only on the cached object; the file is not written yet.
        cached.setBuyUsage(7);
        t.run("quit Quin");
        JsonObject file = JsonParser.parseString(Files.readString(new File(t.plugin.getDataFolder(), "players/" + id + ".json").toPath())).getAsJsonObject();
        assertEquals(7, file.get("buyUsage").getAsInt());
        // After the quit the cache entry is gone, so loading again gives a new object.
        assertNotSame(cached, api().getPlayerData(id));
    }
}
