/*
 * Runs the same player and grave data through LOCAL, H2, MariaDB and MySQL storage on one shared
 * server, switching the type by editing database.yml. Each edit reloads the plugin, and reload
 * asserts that a new grave manager replaced the old one. PREFIX gives each run its own SQL tables,
 * and the after-all step drops every table with that prefix. Graves are compared through json,
 * which serialises them with the plugin's own Gson and cuts times to whole seconds. That lets a
 * grave written by one store be matched against the same grave read back from another.
 */
package hu.evviro.vGraves;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import hu.evviro.vGraves.api.VGravesApi;
import hu.evviro.vGraves.data.Grave;
import hu.evviro.vGraves.data.GraveManager;
import hu.evviro.vGraves.data.PlayerData;
import hu.evviro.vGraves.model.ItemSerializer;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import standin.server.StandInPlayer;

/** Storage through the plugin's own database.yml (LOCAL, H2, MARIADB, MYSQL); MariaDB (and MySQL Connector/J against it) must answer on localhost. */
class StorageTest {

    @TempDir
    static File dir;
    static TestServer t;
    /**
     * A random number in [0, 2^30) keeps the table names of separate runs apart on the same
     * database. For example: t12345_.
     */
    static final String PREFIX = "t" + ThreadLocalRandom.current().nextInt(1 << 30) + "_";

    @BeforeAll
    static void start() {
        t = new TestServer(dir);
        // Each set call also runs the admin reload, so the password and prefix are in place before
        // any SQL type is chosen.
        t.set("database.yml", "storage.Password", "vgraves");
        t.set("database.yml", "storage.Prefix", PREFIX);
    }

    @AfterAll
    static void stop() throws Exception {
        // The server stops first, so any rows the plugin writes while stopping fall inside the
        // cleanup below.
        t.stop();
        try (Connection c = mariaDb(); Statement s = c.createStatement()) {
            List<String> tables = new ArrayList<>();
            // The results are read before anything is dropped. Executing again on the same
            // Statement would close this open ResultSet.
            try (ResultSet rs = s.executeQuery("SHOW TABLES LIKE '" + PREFIX + "%'")) {
                while (rs.next()) tables.add(rs.getString(1));
            }
            for (String table : tables) s.execute("DROP TABLE " + table);
        }
    }

    static Connection mariaDb() throws Exception {
        // These credentials match the storage.Password written at start.
        return DriverManager.getConnection("jdbc:mariadb://localhost:3306/vgraves", "vgraves", "vgraves");
    }

    static VGravesApi api() {
        return t.plugin.getApi();
    }

    /** Reloads (with a storage type when given); a storage that cannot start leaves no manager, which fails here. */
    static void reload(String type) {
        // The manager is kept so that a reload that did not replace it can be detected.
        GraveManager before = t.plugin.getGraveManager();
        // A null type means a plain reload that keeps the current storage. Otherwise t.set writes
        // the type and reloads by itself.
        if (type == null) t.run("vgravesadmin reload");
        else t.set("database.yml", "storage.Type", type);
        assertNotNull(t.plugin.getGraveManager(), "storage did not start");
        assertNotSame(before, t.plugin.getGraveManager());
    }

    /** The grave as stored JSON, times to the second (MariaDB keeps whole seconds). */
    static JsonObject json(Grave g) {
        // The grave is serialised with the plugin's own Gson, so the comparison uses the stored
        // form.
        JsonObject o = t.plugin.getGraveManager().getGson().toJsonTree(g).getAsJsonObject();
        // Both times are overwritten with nanoseconds dropped. For example, 12:00:05.123 becomes
        // 12:00:05. Values written and read back through whole-second storage then still compare
        // equal.
        o.addProperty("createdAt", g.getCreatedAt().withNano(0).toString());
        o.addProperty("expiresAt", g.getExpiresAt().withNano(0).toString());
        return o;
    }

    static boolean hasFile(UUID id) {
        // This file exists only for LOCAL storage.
        return new File(t.plugin.getDataFolder(), "players/" + id + ".json").exists();
    }

    @ParameterizedTest
    @ValueSource(strings = {"H2", "MARIADB", "MYSQL"})
    void graveTicketsAndCountersReadBackAfterReload(String type) {
        // SEVERE records from both reloads in this test are collected and must end up empty.
        List<LogRecord> severe = new ArrayList<>();
        Handler handler = new Handler() {
            @Override public void publish(LogRecord record) { if (record.getLevel() == Level.SEVERE) severe.add(record); }
            @Override public void flush() { }
            @Override public void close() { }
        };
        // The handler is attached before switching storage, so errors raised while the schema is
        // set up are caught too.
        t.plugin.getLogger().addHandler(handler);
        reload(type);
        String name = "Sql" + type;
        StandInPlayer p = t.join(name);
        UUID id = p.getUniqueId();
        // The first death leaves a grave holding one stone in slot 0.
        t.run("give " + name + " STONE 1 0");
        t.run("kill " + name);
        t.run("give " + name + " DIAMOND_SWORD 1 0");
        // The second death carries a main-inventory slot with a named stack, boots and helmet
        // slots (36 and 39), the off-hand slot (40) and 55 experience.
        t.run("give " + name + " COBBLESTONE 20 17 Old Stones");
        t.run("give " + name + " IRON_BOOTS 1 36");
        t.run("give " + name + " IRON_HELMET 1 39");
        t.run("give " + name + " SHIELD 1 40");
        t.run("xp " + name + " 55");
        t.run("kill " + name);
        // The newest grave comes first, so index 1 is the stone grave made first.
        List<Grave> graves = api().getGraves(id);
        // The tickets go from 3 to 2 after the claim, and the ticket use count becomes 1.
        api().addTickets(id, 3);
        // the ticket claim removes the older grave and counts a ticket use
        assertEquals(GraveManager.TicketClaimResult.SUCCESS, api().claimWithTicket(id, graves.get(1).getId(), p));
        api().getPlayerData(id).setBuyUsage(4);
        // The buy usage change is saved explicitly before the reload reads it back.
        api().savePlayerData(id);

        reload(null);
        // Only the newer grave is left, and it matches field for field in stored form.
        assertEquals(List.of(json(graves.get(0))), api().getGraves(id).stream().map(StorageTest::json).toList());
        assertEquals(List.of(2, 1, 4), List.of(api().getTickets(id), api().getTicketUsage(id), api().getBuyUsage(id)));
        // The SQL stores write no per-player file.
        assertFalse(hasFile(id));
        // a second start on the same database must find the existing schema without errors
        t.plugin.getLogger().removeHandler(handler);
        assertEquals(List.of(), severe.stream().map(LogRecord::getMessage).toList());
    }

    @Test
    void legacyTableMigratedAndExpiredOwnersCleaned() throws Exception {
        UUID id = UUID.randomUUID();
        // One stored item: two diamonds, encoded to base64 and placed in slot 4.
        String item = "{\"item_b64\":\"" + ItemSerializer.itemToBase64(new ItemStack(Material.DIAMOND, 2)) + "\",\"slot\":4}";
        // The whole player is held as one JSON blob per row. "gone" expired in 2020. "kept"
        // expires a day from now, with nanoseconds dropped to fit whole-second storage.
        String blob = "{\"tickets\":5,\"buyUsage\":1,\"ticketUsage\":2,\"graves\":[" + grave("gone", "2020-01-02T00:00", "")
                + "," + grave("kept", LocalDateTime.now().plusDays(1).withNano(0).toString(), item) + "]}";
        try (Connection c = mariaDb(); Statement s = c.createStatement()) {
            // The table is created as <prefix>data, with one uuid key and one text column of
            // player JSON.
            s.execute("CREATE TABLE " + PREFIX + "data (uuid VARCHAR(36) PRIMARY KEY, data LONGTEXT)");
            try (PreparedStatement ps = c.prepareStatement("INSERT INTO " + PREFIX + "data VALUES (?, ?)")) {
                ps.setString(1, id.toString());
                ps.setString(2, blob);
                ps.executeUpdate();
            }
        }
        // Switching to MARIADB must find and convert this table.
        reload("MARIADB");
        // the owner is not cached, so only loadPlayersWithExpiredGraves can lead the cleanup to the expired grave
        api().cleanupExpired();
        // The second reload reads the player again after the cleanup.
        reload(null);

        PlayerData pd = api().getPlayerData(id);
        // Only the grave with the future expiry remains.
        assertEquals(List.of("kept"), pd.getGraves().stream().map(Grave::getId).toList());
        // The item keeps its slot, 4, through the conversion.
        assertEquals(4, pd.getGraves().get(0).getItems().get(0).getInventorySlot());
        // The three counters from the blob survive unchanged.
        assertEquals(List.of(5, 1, 2), List.of(pd.getTickets(), pd.getBuyUsage(), pd.getTicketUsage()));
        try (Connection c = mariaDb(); Statement s = c.createStatement()) {
            List<String> tables = new ArrayList<>();
            try (ResultSet rs = s.executeQuery("SHOW TABLES LIKE '" + PREFIX + "data%'")) {
                while (rs.next()) tables.add(rs.getString(1));
            }
            // The only table whose name starts with <prefix>data is the backup. The migrated data
            // lives under other names.
            assertEquals(List.of(PREFIX + "data_legacy_backup"), tables);
            try (ResultSet rs = s.executeQuery("SELECT meta_value FROM " + PREFIX + "meta WHERE meta_key = 'schema_version'")) {
                rs.next();
                // The meta table records schema version 3 after the migration.
                assertEquals("3", rs.getString(1));
            }
        }
    }

    /**
     * A grave as legacy JSON with a fixed creation time. The item text is put between the brackets
     * as it is, so an empty string gives an empty items list.
     */
    static String grave(String id, String expiresAt, String item) {
        return "{\"id\":\"" + id + "\",\"createdAt\":\"2020-01-01T00:00\",\"expiresAt\":\"" + expiresAt
                + "\",\"worldName\":\"world\",\"x\":1.0,\"y\":64.0,\"z\":1.0,\"items\":[" + item + "],\"xp\":7,\"price\":12}";
    }

    @Test
    void unreadableOrUnwritablePlayerFilesAreLoggedAndGravesKeepTheirOwner() throws Exception {
        // Plain files are read from the players folder under LOCAL.
        reload("LOCAL");
        File players = new File(t.plugin.getDataFolder(), "players");
        // a broken and an empty file read as empty data of their own player
        for (String name : List.of("Broken", "Empty")) {
            // The UUID comes from the name before the player joins. The read error named below
            // shows that the joined player uses this same file.
            UUID id = Bukkit.getOfflinePlayer(name).getUniqueId();
            // "{broken" is not valid JSON, and an empty file has no content at all.
            Files.writeString(new File(players, id + ".json").toPath(), name.equals("Broken") ? "{broken" : "");
            t.join(name);
            t.run("give " + name + " DIRT 1 0");
            // The console output of the kill must carry the read error for that file.
            assertTrue(t.run("kill " + name).contains("Could not read player data from " + id + ".json"));
            String grave = api().getGraves(id).get(0).getId();
            // Quitting saves the player, so the file now holds the new grave in place of the bad
            // content.
            t.run("quit " + name);
            assertTrue(Files.readString(new File(players, id + ".json").toPath()).contains(grave));
        }
        // A grave that lost its owner would have been saved as null.json.
        assertFalse(new File(players, "null.json").exists());
        // a save that cannot write is logged
        UUID stuck = Bukkit.getOfflinePlayer("Stuck").getUniqueId();
        // A directory at the file's path makes every save of this player fail.
        Files.createDirectory(new File(players, stuck + ".json").toPath());
        t.join("Stuck");
        assertTrue(t.run("kill Stuck").contains("Error saving player data to " + stuck + ".json"));
    }

    @ParameterizedTest
    @ValueSource(strings = {"LOCAL", "MARIADB"})
    void graveWithItemMetaKeptAcrossRestart(String type) {
        reload(type);
        String name = "Keep" + type;
        StandInPlayer p = t.join(name);
        UUID id = p.getUniqueId();
        // Two diamonds go into slot 3 with the display name "Lucky Gem".
        t.run("give " + name + " DIAMOND 2 3 Lucky Gem");
        ItemStack gem = p.getInventory().getItem(3);
        ItemMeta meta = gem.getItemMeta();
        // Lore holding a section color code and custom model data test that item meta survives the
        // round trip.
        meta.setLore(List.of("§aShiny", "second line"));
        meta.setCustomModelData(7);
        gem.setItemMeta(meta);
        p.getInventory().setItem(3, gem);
        t.run("kill " + name);
        // The grave is captured before the stop, in stored form.
        JsonObject grave = json(api().getGraves(id).get(0));
        t.stop();
        // A new server on the same folder keeps the database.yml already written, so it starts
        // with the same storage type. The static field is replaced, so later tests and the
        // after-all step use this server.
        t = new TestServer(dir);
        List<Grave> read = api().getGraves(id);
        assertEquals(List.of(grave), read.stream().map(StorageTest::json).toList());
        // Decoding the stored base64 must give a stack equal to the original, meta included.
        assertEquals(gem, ItemSerializer.itemFromBase64(read.get(0).getItems().get(0).getItemBase64()));
        // LOCAL reads it back from players/<uuid>.json; MariaDB writes no file
        assertEquals(type.equals("LOCAL"), hasFile(id));
    }
}
