/*
 * Checks grave expiry three ways. At start, a grave saved in a player's file with a past expiry is
 * removed. The repeating cleanup task removes expired graves, and reading graves through the API
 * removes them too. GraveExpiredEvent and GraveRemovedEvent are recorded as text in firing order.
 * settings.expired_grave_action decides whether the contents drop at the grave or are deleted.
 */
package hu.evviro.vGraves;

import static org.junit.jupiter.api.Assertions.assertEquals;

import hu.evviro.vGraves.api.event.GraveExpiredEvent;
import hu.evviro.vGraves.api.event.GraveRemovedEvent;
import hu.evviro.vGraves.data.Grave;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ExpiryTest {

    @TempDir
    static File dir;
    static TestServer t;
    /**
     * Shared across tests; die clears it so each test sees only events fired after its death.
     */
    static final List<String> events = new ArrayList<>();
    static List<String> startDrops;
    static List<String> startGraves;

    static UUID uuid(String name) {
        // Name-based UUID from "OfflinePlayer:" plus the name, the scheme offline-mode servers
        // use, so the file written before start is found under the same id.
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    static File file(String name) {
        return new File(t.plugin.getDataFolder(), "players/" + uuid(name) + ".json");
    }

    static String grave(String id, String expiresAt) {
        // One grave with no items, 30 xp and price 10; only the id and expiresAt vary.
        return "{\"id\":\"" + id + "\",\"createdAt\":\"2020-01-01T00:00\",\"expiresAt\":\"" + expiresAt
                + "\",\"worldName\":\"world\",\"x\":5.0,\"y\":64.0,\"z\":5.0,\"items\":[],\"armorItems\":[],\"xp\":30,\"price\":10}";
    }

    @BeforeAll
    static void start() throws Exception {
        File players = new File(dir, "plugins/VGraves/players");
        players.mkdirs();
        // This player gets one grave with an expiry long past and one expiring far ahead, before
        // the server exists.
        Files.writeString(new File(players, uuid("Ash") + ".json").toPath(), "{\"uuid\":\"" + uuid("Ash") + "\",\"graves\":["
                + grave("old", "2020-01-02T00:00") + "," + grave("live", "2999-01-01T00:00") + "]}");
        t = new TestServer(dir);
        // Read before any test: the cleanup task and reading graves would remove the expired grave too.
        startGraves = t.plugin.getGraveManager().loadPlayerData(uuid("Ash")).getGraves().stream().map(Grave::getId).toList();
        // Drops taken right after start, before any test can add some.
        startDrops = drops();
        // Registered after start, so removals during start are not recorded.
        Bukkit.getPluginManager().registerEvents(new Listener() {
            @EventHandler
            public void on(GraveExpiredEvent e) {
                events.add("expired " + e.getCause());
            }

            @EventHandler
            public void on(GraveRemovedEvent e) {
                events.add("removed " + e.getCause());
            }
        }, t.plugin);
    }

    @AfterAll
    static void stop() {
        t.stop();
    }

    /** A death with a sword, a helmet and 30 xp at 10 70 -5. */
    static void die(String name) {
        t.join(name);
        t.run("give " + name + " DIAMOND_SWORD 1 3");
        t.run("give " + name + " IRON_HELMET 1 39");
        t.run("xp " + name + " 30");
        t.run("tp " + name + " 10 70 -5");
        t.run("kill " + name);
        // The death's own drops and events are cleared, so later lists hold only what expiry
        // produced.
        t.server.getDrops().clear();
        events.clear();
    }

    static List<String> drops() {
        return t.server.getDrops().stream().map(Object::toString).toList();
    }

    @Test
    void expiredGraveInFileIsRemovedAtStart() {
        // cleanup_on_start with the default DELETE: the file (Ash is not cached) is rewritten without it, nothing drops
        assertEquals(List.of("live"), startGraves);
        assertEquals(List.of(), startDrops);
    }

    @Test
    void cleanupTaskDropsExpiredGraveEvery12000Ticks() {
        t.set("config.yml", "settings.expired_grave_action", "DROP");
        // expire_hours 0 makes a grave expire right after its creation; the reload restarts the 12000 tick timer
        t.set("config.yml", "settings.expire_hours", 0);
        die("Bram");
        // 11999 ticks is one short of the 12000 period: the grave is still stored and nothing has
        // dropped.
        t.run("tick 11999");
        assertEquals(1, t.plugin.getGraveManager().loadPlayerData(uuid("Bram")).getGraves().size());
        assertEquals(List.of(), drops());
        t.run("tick 1");
        assertEquals(0, t.plugin.getGraveManager().loadPlayerData(uuid("Bram")).getGraves().size());
        assertEquals(List.of("item DIAMOND_SWORD x1 at world 10.0 70.0 -5.0", "item IRON_HELMET x1 at world 10.0 70.0 -5.0",
                "orb 30 xp at world 10.0 70.0 -5.0"), drops());
        // Expired fires before removed, both with cause EXPIRE_DROP.
        assertEquals(List.of("expired EXPIRE_DROP", "removed EXPIRE_DROP"), events);
    }

    @Test
    void readingGravesRemovesExpiredOneWithoutDropsOnDelete() throws Exception {
        t.set("config.yml", "settings.expired_grave_action", "DELETE");
        t.set("config.yml", "settings.expire_hours", 0);
        die("Cara");
        // getGraves removes the expired grave while reading and answers an empty list.
        assertEquals(List.of(), t.plugin.getApi().getGraves(uuid("Cara")));
        // The file on disk is rewritten with an empty graves array, not only the cached data.
        assertEquals(true, Files.readString(file("Cara").toPath()).contains("\"graves\": []"));
        assertEquals(List.of(), drops());
        assertEquals(List.of("expired EXPIRE_DELETE", "removed EXPIRE_DELETE"), events);
    }
}
