/*
 * Checks a plugin start and a plugin stop on a server that is shared by the whole class. The start
 * is run once, with standard output captured, so one test can check the bundled files, the log,
 * the command executors and the registered API service. The stop test shuts that shared server
 * down, so the method order puts it last. It then reads the player's JSON file to prove that data
 * changed only in memory was written at stop.
 */
package hu.evviro.vGraves;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import hu.evviro.vGraves.api.VGravesApi;
import hu.evviro.vGraves.commands.VGravesAdminCommand;
import hu.evviro.vGraves.commands.VGravesCommand;
import hu.evviro.vGraves.data.Grave;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class StartStopTest {

    @TempDir
    static File dir;
    static TestServer t;
    static String startLog;

    @BeforeAll
    static void start() {
        // The stand-in prints its log to standard output; keep a copy of what the start printed.
        PrintStream out = System.out;
        // Output printed while the server starts is kept here.
        ByteArrayOutputStream copy = new ByteArrayOutputStream();
        // Autoflush makes each printed line reach the buffer at once.
        System.setOut(new PrintStream(copy, true));
        try {
            t = new TestServer(dir);
        } finally {
            System.setOut(out);
        }
        startLog = copy.toString();
    }

    @Test
    void startWritesBundledFilesAndRegistersCommandsAndService() {
        File data = t.plugin.getDataFolder();
        // Every bundled resource must exist as a regular file. The name is passed as the failure
        // message.
        for (String name : List.of("config.yml", "database.yml", "guis/main.yml", "guis/view.yml", "guis/admin_main.yml",
                "guis/admin_view.yml", "lang/lang_en.yml")) {
            assertTrue(new File(data, name).isFile(), name);
        }
        assertTrue(new File(data, "players").isDirectory());
        // (?s) lets .* cross line breaks, so a single WARNING or SEVERE line tagged [VGraves]
        // anywhere in the log fails the test. The whole log is shown as the message.
        assertFalse(startLog.matches("(?s).*(WARNING|SEVERE) \\[VGraves].*"), startLog);
        assertInstanceOf(VGravesCommand.class, t.plugin.getCommand("vgraves").getExecutor());
        assertInstanceOf(VGravesAdminCommand.class, t.plugin.getCommand("vgravesadmin").getExecutor());
        // assertSame demands the very object returned by getApi, not just an equal one, from the
        // services manager.
        assertSame(t.plugin.getApi(), Bukkit.getServer().getServicesManager().load(VGravesApi.class));
    }

    @Test
    @Order(Integer.MAX_VALUE)
    void stopSavesPlayerData() throws Exception {
        UUID id = t.join("Stan").getUniqueId();
        t.run("give Stan DIAMOND");
        // The death leaves one grave, so index 0 below is that grave.
        t.run("kill Stan");
        Grave grave = t.plugin.getGraveManager().getPlayerGraves(id).get(0);
        // Changed in memory only: stop must write it.
        t.plugin.getGraveManager().loadPlayerData(id).setTickets(3);
        // Stopping the server disables the plugin and should write the cached data to disk.
        t.stop();
        assertFalse(t.plugin.isEnabled());
        // LOCAL storage keeps one file per player, at players/<uuid>.json.
        JsonObject json = JsonParser.parseString(Files.readString(new File(t.plugin.getDataFolder(), "players/" + id + ".json").toPath()))
                .getAsJsonObject();
        assertEquals(3, json.get("tickets").getAsInt());
        // The grave id in the file must match the grave made before the stop.
        assertEquals(grave.getId(), json.getAsJsonArray("graves").get(0).getAsJsonObject().get("id").getAsString());
    }
}
