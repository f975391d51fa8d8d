/*
 * Stores each player's counters and graves in a relational database reached through a HikariCP
 * connection pool, which the constructor builds from the database configuration. Construction also
 * prepares the schema: it creates the player, grave, grave-item and meta tables if they are
 * absent, adds columns that older tables lack, records the schema version, and moves rows from a
 * legacy JSON table into the relational tables. Loading a player reads the player row, then that
 * player's graves, then their items, and attaches each item to its grave by id. Saving upserts the
 * player row, deletes all of that player's graves and items, and reinserts them in batches inside
 * one transaction. Public methods log SQL errors rather than throwing them.
 */
package hu.evviro.vGraves.data;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import hu.evviro.vGraves.VGraves;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.configuration.file.FileConfiguration;

public class SQLStorage implements Storage {

    // Written to the meta table as the current schema version.
    private static final int CURRENT_SCHEMA_VERSION = 3;

    private final VGraves plugin;
    /**
     * Used only to parse the JSON stored in the legacy table during migration.
     */
    private final Gson gson;
    /**
     * Opened once in the constructor and shut by close(); every other method borrows connections
     * from it.
     */
    private final HikariDataSource dataSource;

    /**
     * Every table name is the configured prefix plus a fixed suffix, so the default prefix
     * "vgraves_" gives "vgraves_players". The names are concatenated into SQL text rather than
     * bound as parameters.
     */
    private final String playerTable;
    private final String graveTable;
    private final String graveItemTable;
    private final String metaTable;
    /**
     * Holds one JSON blob per player in the old layout; after a successful migration it is renamed
     * with a "_legacy_backup" suffix.
     */
    private final String legacyTable;

    /**
     * The type argument is used only when no explicit JDBC URL is configured. The pool must exist
     * before initSchema() runs, because schema setup borrows a connection from it.
     */
    public SQLStorage(VGraves plugin, String type) {
        this.plugin = plugin;
        this.gson = new GsonBuilder()
                .setPrettyPrinting()
                .serializeNulls()
                .disableHtmlEscaping()
                .registerTypeAdapterFactory(OptionalTypeAdapter.FACTORY)
                .registerTypeAdapter(LocalDateTime.class, new LocalDateTimeAdapter())
                .create();
        FileConfiguration databaseConfig = plugin.getDatabaseConfig();
        String prefix = databaseConfig.getString("storage.Prefix", "vgraves_");

        this.playerTable = prefix + "players";
        this.graveTable = prefix + "graves";
        this.graveItemTable = prefix + "grave_items";
        this.metaTable = prefix + "meta";
        this.legacyTable = prefix + "data";

        HikariConfig hikariConfig = new HikariConfig();
        // A configured "Jdbc Url" bypasses host, port, database and type entirely; in that case
        // the driver class is set only if one is configured as well.
        String jdbcUrl = databaseConfig.getString("storage.Jdbc Url", "").trim();
        String driverClass = databaseConfig.getString("storage.Driver Class", "").trim();
        String username = databaseConfig.getString("storage.Username");
        String password = databaseConfig.getString("storage.Password");
        boolean useSsl = databaseConfig.getBoolean("storage.Use SSL");

        if (jdbcUrl.isEmpty()) {
            String host = databaseConfig.getString("storage.Hostname");
            int port = databaseConfig.getInt("storage.Port");
            String database = databaseConfig.getString("storage.Database");
            String normalizedType = type.toUpperCase(Locale.ROOT);
            String driver = switch (normalizedType) {
                case "MARIADB" -> "mariadb";
                case "H2" -> "h2";
                default -> "mysql";
            };
            if (driverClass.isEmpty()) {
                driverClass = switch (normalizedType) {
                    case "MARIADB" -> "org.mariadb.jdbc.Driver";
                    case "H2" -> "org.h2.Driver";
                    default -> "com.mysql.cj.jdbc.Driver";
                };
            }
            // H2 ignores host, port and database and uses a named in-memory database in MySQL
            // compatibility mode. DB_CLOSE_DELAY=-1 keeps that database alive while the JVM runs
            // even when no connection is open, but its contents do not outlast the process.
            jdbcUrl = normalizedType.equals("H2")
                    ? "jdbc:h2:mem:vgraves;MODE=MySQL;DB_CLOSE_DELAY=-1"
                    : "jdbc:" + driver + "://" + host + ":" + port + "/" + database + "?useSSL=" + useSsl;
        }

        hikariConfig.setJdbcUrl(jdbcUrl);
        hikariConfig.setUsername(username);
        hikariConfig.setPassword(password);
        // The class can be empty only with an explicit URL and no configured class; Hikari then
        // resolves the driver from the URL.
        if (!driverClass.isEmpty()) {
            hikariConfig.setDriverClassName(driverClass);
        }
        hikariConfig.setPoolName("VGravesPool");
        // Pool size is at least 1 even if the configured value is 0 or negative. Minimum idle is
        // 2, or the pool size if that is smaller, so a pool size of 1 gives 1 idle connection.
        hikariConfig.setMaximumPoolSize(Math.max(1, databaseConfig.getInt("storage.Pool Size", 5)));
        hikariConfig.setMinimumIdle(Math.min(2, hikariConfig.getMaximumPoolSize()));
        // Values are in milliseconds: a 10 s wait for a connection, 5 s for validation, 10 min
        // idle and 30 min maximum lifetime.
        hikariConfig.setConnectionTimeout(10_000);
        hikariConfig.setValidationTimeout(5_000);
        hikariConfig.setIdleTimeout(600_000);
        hikariConfig.setMaxLifetime(1_800_000);

        this.dataSource = new HikariDataSource(hikariConfig);
        initSchema();
    }

    /**
     * Each caller closes the borrowed connection with try-with-resources, which returns it to the
     * pool.
     */
    private Connection getConnection() throws SQLException {
        return dataSource.getConnection();
    }

    /**
     * Errors are logged rather than rethrown, so the constructor completes even when schema setup
     * fails partway. Migration runs last because it writes legacy rows into the relational tables
     * and columns prepared by the earlier steps.
     */
    private void initSchema() {
        try (Connection connection = getConnection()) {
            // Capture state BEFORE createTables() runs, since createTables uses IF NOT EXISTS
            boolean graveItemsAlreadyExisted = tableExists(connection, graveItemTable);
            createTables(connection);
            // Only run this column migration on a pre-existing table;
            // on a fresh install createTables() already includes all columns.
            if (graveItemsAlreadyExisted) {
                ensureEquipmentSlotColumn(connection);
            }
            // created_at_ts/expires_at_ts are included in CREATE TABLE above,
            // but ensureTimestampColumns still covers older tables without them.
            ensureTimestampColumns(connection);
            ensureMetaVersion(connection);
            migrateLegacyTableIfNeeded(connection);
        } catch (SQLException e) {
            getSafeLogger().log(Level.SEVERE, "Could not initialize SQL schema", e);
        }
    }

    /**
     * No foreign keys link the tables, so keeping graves and their items consistent depends on
     * savePlayerData deleting and reinserting both together. item_order is an item's position
     * within its item_type, so it is part of the item key.
     */
    private void createTables(Connection connection) throws SQLException {
        try (Statement statement = connection.createStatement()) {
            statement.execute("""
                CREATE TABLE IF NOT EXISTS %s (
                    uuid VARCHAR(36) PRIMARY KEY,
                    tickets INT NOT NULL DEFAULT 0,
                    buy_usage INT NOT NULL DEFAULT 0,
                    ticket_usage INT NOT NULL DEFAULT 0
                )
                """.formatted(this.playerTable));

            // Includes created_at_ts and expires_at_ts directly — ensureTimestampColumns()
            // handles only older tables that are missing these columns.
            statement.execute("""
                CREATE TABLE IF NOT EXISTS %s (
                    player_uuid VARCHAR(36) NOT NULL,
                    grave_id VARCHAR(32) NOT NULL,
                    created_at VARCHAR(64) NOT NULL,
                    created_at_ts TIMESTAMP NULL,
                    expires_at VARCHAR(64) NOT NULL,
                    expires_at_ts TIMESTAMP NULL,
                    world_name VARCHAR(128) NOT NULL,
                    x DOUBLE NOT NULL,
                    y DOUBLE NOT NULL,
                    z DOUBLE NOT NULL,
                    xp INT NOT NULL DEFAULT 0,
                    price INT NOT NULL DEFAULT 0,
                    PRIMARY KEY (player_uuid, grave_id)
                )
                """.formatted(this.graveTable));

            // Includes equipment_slot for the same reason.
            statement.execute("""
                CREATE TABLE IF NOT EXISTS %s (
                    player_uuid VARCHAR(36) NOT NULL,
                    grave_id VARCHAR(32) NOT NULL,
                    item_type VARCHAR(16) NOT NULL,
                    item_order INT NOT NULL,
                    inventory_slot INT NULL,
                    equipment_slot VARCHAR(16) NULL,
                    item_b64 LONGTEXT NOT NULL,
                    PRIMARY KEY (player_uuid, grave_id, item_type, item_order)
                )
                """.formatted(this.graveItemTable));

            statement.execute("""
                CREATE TABLE IF NOT EXISTS %s (
                    meta_key VARCHAR(64) PRIMARY KEY,
                    meta_value VARCHAR(255) NOT NULL
                )
                """.formatted(this.metaTable));
        }
    }

    /**
     * Both columns are nullable so existing rows stay valid. loadPlayerData falls back to the text
     * columns when a timestamp is null.
     */
    private void ensureTimestampColumns(Connection connection) throws SQLException {
        // These columns are included in the CREATE TABLE statement above,
        // but older tables may still lack them, so add them when missing.
        if (!columnExists(connection, graveTable, "created_at_ts")) {
            addColumnIfMissing(connection, "ALTER TABLE " + graveTable + " ADD COLUMN created_at_ts TIMESTAMP NULL");
        }
        if (!columnExists(connection, graveTable, "expires_at_ts")) {
            addColumnIfMissing(connection, "ALTER TABLE " + graveTable + " ADD COLUMN expires_at_ts TIMESTAMP NULL");
        }
    }

    /**
     * Swallows only errors whose message contains "duplicate column", compared case-insensitively,
     * which covers a column the metadata lookup did not find. A null message is treated as empty,
     * so that error is rethrown.
     */
    private void addColumnIfMissing(Connection connection, String sql) throws SQLException {
        try (Statement statement = connection.createStatement()) {
            statement.execute(sql);
        } catch (SQLException exception) {
            String message = exception.getMessage() == null ? "" : exception.getMessage().toLowerCase(Locale.ROOT);
            if (!message.contains("duplicate column")) {
                throw exception;
            }
        }
    }

    /**
     * Unlike addColumnIfMissing, any failure of this ALTER propagates to initSchema. That skips
     * the meta version and the migration for this run.
     */
    private void ensureEquipmentSlotColumn(Connection connection) throws SQLException {
        if (columnExists(connection, graveItemTable, "equipment_slot")) {
            return;
        }

        try (Statement statement = connection.createStatement()) {
            statement.execute("ALTER TABLE " + graveItemTable + " ADD COLUMN equipment_slot VARCHAR(16) NULL");
        }
    }

    /**
     * Uses MySQL/MariaDB upsert syntax, which H2 accepts in MySQL mode. Each startup overwrites
     * the stored value with CURRENT_SCHEMA_VERSION, whatever was stored before.
     */
    private void ensureMetaVersion(Connection connection) throws SQLException {
        try (PreparedStatement upsert = connection.prepareStatement("""
            INSERT INTO %s (meta_key, meta_value)
            VALUES ('schema_version', ?)
            ON DUPLICATE KEY UPDATE meta_value = VALUES(meta_value)
            """.formatted(this.metaTable))) {
            upsert.setString(1, String.valueOf(CURRENT_SCHEMA_VERSION));
            upsert.executeUpdate();
        }
    }

    /**
     * Runs only when the legacy table exists, has both uuid and data columns, and holds at least
     * one row. Auto-commit is turned off so the inserts and the rename commit together. On any
     * exception, including a JSON parse error, everything is rolled back and the legacy table
     * keeps its name, so the next startup tries again.
     */
    private void migrateLegacyTableIfNeeded(Connection connection) throws SQLException {
        if (!tableExists(connection, this.legacyTable) || !legacyTableHasBlobColumns(connection)) {
            return;
        }

        int legacyRows = countRows(connection, this.legacyTable);
        if (legacyRows <= 0) {
            // Keep empty legacy table as-is.
            return;
        }

        getSafeLogger().info("[VGraves] Legacy SQL data table detected, starting migration to relational tables.");
        boolean previousAutoCommit = connection.getAutoCommit();
        connection.setAutoCommit(false);
        try {
            migrateLegacyRows(connection);
            try (Statement statement = connection.createStatement()) {
                statement.execute("ALTER TABLE " + this.legacyTable + " RENAME TO " + this.legacyTable + "_legacy_backup");
            }
            connection.commit();
            getSafeLogger().info("[VGraves] Legacy SQL migration completed successfully.");
        } catch (Exception exception) {
            connection.rollback();
            getSafeLogger().log(Level.SEVERE, "Could not migrate legacy SQL data", exception);
        } finally {
            // Restores the original mode before the connection goes back to the pool.
            connection.setAutoCommit(previousAutoCommit);
        }
    }

    /**
     * All rows are read into memory before any write, so the SELECT result set is closed before
     * inserts run on the same connection. A row with blank JSON, or JSON that parses to null, is
     * skipped. The uuid inside the JSON wins, and the column value is used only when it is blank.
     * Each player goes through savePlayerData, which replaces any relational graves already stored
     * for that uuid.
     */
    private void migrateLegacyRows(Connection connection) throws SQLException {
        List<PlayerData> migratedPlayers = new ArrayList<>();

        try (PreparedStatement ps = connection.prepareStatement("SELECT uuid, data FROM " + legacyTable);
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                String uuid = rs.getString("uuid");
                String json = rs.getString("data");
                if (json == null || json.isBlank()) {
                    continue;
                }

                PlayerData playerData = gson.fromJson(json, PlayerData.class);
                if (playerData == null) {
                    continue;
                }
                if (playerData.getUuid() == null || playerData.getUuid().isBlank()) {
                    playerData.setUuid(uuid);
                }
                migratedPlayers.add(playerData);
            }
        }

        for (PlayerData playerData : migratedPlayers) {
            savePlayerData(connection, playerData);
        }
    }

    /**
     * Tries the name as written, then uppercased, then lowercased, so "vgraves_graves" is also
     * checked as "VGRAVES_GRAVES". A null schema searches every schema of the current catalog.
     * JDBC treats the name as a pattern in which "_" matches any single character.
     */
    private boolean tableExists(Connection connection, String tableName) throws SQLException {
        DatabaseMetaData metaData = connection.getMetaData();
        try (ResultSet rs = metaData.getTables(connection.getCatalog(), null, tableName, null)) {
            if (rs.next()) {
                return true;
            }
        }

        // Some drivers normalize table names to uppercase or lowercase.
        try (ResultSet rs = metaData.getTables(connection.getCatalog(), null, tableName.toUpperCase(Locale.ROOT), null)) {
            if (rs.next()) {
                return true;
            }
        }
        try (ResultSet rs = metaData.getTables(connection.getCatalog(), null, tableName.toLowerCase(Locale.ROOT), null)) {
            return rs.next();
        }
    }

    /**
     * Returns true on the first case variant that lists the column; column names are compared
     * ignoring case.
     */
    private boolean columnExists(Connection connection, String tableName, String columnName) throws SQLException {
        DatabaseMetaData metaData = connection.getMetaData();
        // The table name is tried as written, upper- and lowercased, as in tableExists.
        for (String name : new String[]{tableName, tableName.toUpperCase(Locale.ROOT), tableName.toLowerCase(Locale.ROOT)}) {
            try (ResultSet rs = metaData.getColumns(connection.getCatalog(), null, name, null)) {
                while (rs.next()) {
                    if (columnName.equalsIgnoreCase(rs.getString("COLUMN_NAME"))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Looks up only the name as written, unlike tableExists. Both columns must be present,
     * otherwise the legacy table is left alone.
     */
    private boolean legacyTableHasBlobColumns(Connection connection) throws SQLException {
        DatabaseMetaData metaData = connection.getMetaData();
        boolean hasUuid = false;
        boolean hasData = false;
        try (ResultSet rs = metaData.getColumns(connection.getCatalog(), null, legacyTable, null)) {
            while (rs.next()) {
                String columnName = rs.getString("COLUMN_NAME");
                if ("uuid".equalsIgnoreCase(columnName)) {
                    hasUuid = true;
                } else if ("data".equalsIgnoreCase(columnName)) {
                    hasData = true;
                }
            }
        }
        return hasUuid && hasData;
    }

    /**
     * Returns 0 when the count query yields no row.
     */
    private int countRows(Connection connection, String tableName) throws SQLException {
        try (PreparedStatement ps = connection.prepareStatement("SELECT COUNT(*) FROM " + tableName);
             ResultSet rs = ps.executeQuery()) {
            return rs.next() ? rs.getInt(1) : 0;
        }
    }

    /**
     * Has no caching layer; every call queries the database.
     */
    @Override
    public PlayerData loadPlayerData(UUID uuid) {
        return loadPlayerDataDirect(uuid);
    }

    /**
     * On SQL failure it returns a PlayerData with only the uuid set rather than null, which looks
     * the same as a player with no stored rows.
     */
    @Override
    public PlayerData loadPlayerDataDirect(UUID uuid) {
        try (Connection connection = getConnection()) {
            return loadPlayerData(connection, uuid.toString());
        } catch (SQLException e) {
            getSafeLogger().log(Level.SEVERE, "Error loading player data from SQL", e);
            PlayerData pd = new PlayerData();
            pd.setUuid(uuid.toString());
            return pd;
        }
    }

    /**
     * Collects owners from both the player table and the grave table, so a player with graves but
     * no player row is still included. The LinkedHashSet removes duplicates and keeps first-seen
     * order: players {a, b} and grave owners {b, c} load as a, b, c. On an error partway through,
     * the players loaded so far are returned.
     */
    @Override
    public List<PlayerData> loadAllPlayerData() {
        List<PlayerData> allData = new ArrayList<>();
        try (Connection connection = getConnection()) {
            LinkedHashSet<String> uuids = new LinkedHashSet<>();

            try (PreparedStatement playerQuery = connection.prepareStatement("SELECT uuid FROM " + playerTable);
                 ResultSet playerResult = playerQuery.executeQuery()) {
                while (playerResult.next()) {
                    String uuid = playerResult.getString("uuid");
                    if (uuid != null && !uuid.isBlank()) {
                        uuids.add(uuid);
                    }
                }
            }

            try (PreparedStatement graveQuery = connection.prepareStatement("SELECT DISTINCT player_uuid FROM " + graveTable);
                 ResultSet graveResult = graveQuery.executeQuery()) {
                while (graveResult.next()) {
                    String uuid = graveResult.getString("player_uuid");
                    if (uuid != null && !uuid.isBlank()) {
                        uuids.add(uuid);
                    }
                }
            }

            for (String uuid : uuids) {
                allData.add(loadPlayerData(connection, uuid));
            }
        } catch (SQLException e) {
            getSafeLogger().log(Level.SEVERE, "Error loading all player data from SQL", e);
        }
        return allData;
    }

    /**
     * Uses the timestamp column when it is set and otherwise compares the ISO text from
     * LocalDateTime.toString as strings. Malformed ids are skipped, so the result holds distinct,
     * valid owner UUIDs.
     */
    @Override
    public List<UUID> loadPlayersWithExpiredGraves() {
        List<UUID> expiredOwners = new ArrayList<>();
        try (Connection connection = getConnection();
             PreparedStatement query = connection.prepareStatement(
                     "SELECT DISTINCT player_uuid FROM " + graveTable
                             + " WHERE (expires_at_ts IS NOT NULL AND expires_at_ts <= ?) "
                             + "OR (expires_at_ts IS NULL AND expires_at <= ?)")) {
            // Timestamp.valueOf uses the JVM's default time zone, as the timestamps written in
            // savePlayerData do, so both sides compare in server-local time.
            Timestamp now = Timestamp.valueOf(LocalDateTime.now());
            query.setTimestamp(1, now);
            query.setString(2, LocalDateTime.now().toString());
            try (ResultSet resultSet = query.executeQuery()) {
                while (resultSet.next()) {
                    String uuid = resultSet.getString("player_uuid");
                    if (uuid == null || uuid.isBlank()) {
                        continue;
                    }
                    try {
                        expiredOwners.add(UUID.fromString(uuid));
                    } catch (IllegalArgumentException ignored) {
                        // Skip malformed owner ids.
                    }
                }
            }
        } catch (SQLException e) {
            getSafeLogger().log(Level.SEVERE, "Error loading expired grave owners from SQL", e);
        }
        return expiredOwners;
    }

    /**
     * Runs three queries: the counters, the graves, then the items. The column checks repeat
     * metadata lookups on every call so that tables missing the timestamp columns can still be
     * read.
     */
    private PlayerData loadPlayerData(Connection connection, String uuid) throws SQLException {
        PlayerData playerData = new PlayerData();
        playerData.setUuid(uuid);

        boolean hasCreatedAtTimestamp = columnExists(connection, graveTable, "created_at_ts");
        boolean hasExpiresAtTimestamp = columnExists(connection, graveTable, "expires_at_ts");

        try (PreparedStatement ps = connection.prepareStatement(
                "SELECT tickets, buy_usage, ticket_usage FROM " + playerTable + " WHERE uuid = ?")) {
            ps.setString(1, uuid);
            try (ResultSet rs = ps.executeQuery()) {
                // With no player row, the counters keep PlayerData's defaults.
                if (rs.next()) {
                    playerData.setTickets(rs.getInt("tickets"));
                    playerData.setBuyUsage(rs.getInt("buy_usage"));
                    playerData.setTicketUsage(rs.getInt("ticket_usage"));
                }
            }
        }

        Map<String, Grave> graveById = new HashMap<>();
        // Selecting NULL under the same alias keeps the result columns identical whether or not
        // the timestamp columns exist.
        String graveQuery = "SELECT grave_id, created_at, "
                + (hasCreatedAtTimestamp ? "created_at_ts" : "NULL AS created_at_ts")
                + ", expires_at, "
                + (hasExpiresAtTimestamp ? "expires_at_ts" : "NULL AS expires_at_ts")
                + ", world_name, x, y, z, xp, price FROM " + graveTable
                + " WHERE player_uuid = ?";
        try (PreparedStatement ps = connection.prepareStatement(graveQuery)) {
            ps.setString(1, uuid);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    Grave grave = new Grave();
                    grave.setId(rs.getString("grave_id"));

                    Timestamp createdAtTimestamp = hasCreatedAtTimestamp ? rs.getTimestamp("created_at_ts") : null;
                    Timestamp expiresAtTimestamp = hasExpiresAtTimestamp ? rs.getTimestamp("expires_at_ts") : null;

                    // Prefers the timestamp and otherwise parses the text column. Text that cannot
                    // be parsed throws DateTimeParseException, which is not a SQLException.
                    grave.setCreatedAt(createdAtTimestamp != null
                            ? createdAtTimestamp.toLocalDateTime()
                            : LocalDateTime.parse(rs.getString("created_at")));
                    grave.setExpiresAt(expiresAtTimestamp != null
                            ? expiresAtTimestamp.toLocalDateTime()
                            : LocalDateTime.parse(rs.getString("expires_at")));
                    grave.setWorldName(rs.getString("world_name"));
                    grave.setX(rs.getDouble("x"));
                    grave.setY(rs.getDouble("y"));
                    grave.setZ(rs.getDouble("z"));
                    grave.setXp(rs.getInt("xp"));
                    grave.setPrice(rs.getInt("price"));
                    graveById.put(grave.getId(), grave);
                }
            }
        }

        // Ordering by grave, type and item_order appends items to each list in the order they were
        // saved. Rows whose grave was not loaded are skipped.
        try (PreparedStatement ps = connection.prepareStatement(
                "SELECT grave_id, item_type, item_order, inventory_slot, equipment_slot, item_b64 FROM " + graveItemTable
                        + " WHERE player_uuid = ? ORDER BY grave_id ASC, item_type ASC, item_order ASC")) {
            ps.setString(1, uuid);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    Grave grave = graveById.get(rs.getString("grave_id"));
                    if (grave == null) {
                        continue;
                    }

                    SavedItem savedItem = new SavedItem();
                    savedItem.setItemBase64(rs.getString("item_b64"));
                    // getInt returns 0 for SQL NULL, so wasNull() separates a missing slot, which
                    // stays unset, from a real slot 0.
                    int inventorySlot = rs.getInt("inventory_slot");
                    if (!rs.wasNull()) {
                        savedItem.setInventorySlot(inventorySlot);
                    }
                    savedItem.setEquipmentSlot(rs.getString("equipment_slot"));

                    String itemType = rs.getString("item_type");
                    // Type names match ignoring case, and unknown types are dropped. If several
                    // OFFHAND rows exist the last one wins, but savePlayerData writes at most one
                    // per grave.
                    if ("MAIN".equalsIgnoreCase(itemType)) {
                        grave.getItems().add(savedItem);
                    } else if ("ARMOR".equalsIgnoreCase(itemType)) {
                        grave.getArmorItems().add(savedItem);
                    } else if ("OFFHAND".equalsIgnoreCase(itemType)) {
                        grave.setOffhandItem(savedItem);
                    }
                }
            }
        }

        // HashMap order is arbitrary, so graves are sorted by creation time, oldest first.
        List<Grave> graves = new ArrayList<>(graveById.values());
        graves.sort(Comparator.comparing(Grave::getCreatedAt));
        playerData.setGraves(graves);

        return playerData;
    }

    /**
     * Each save is one transaction. The rollback means a failed save keeps the player's previous
     * graves instead of leaving them deleted; the exception is then rethrown to the outer catch,
     * which logs it.
     */
    @Override
    public void savePlayerData(PlayerData pd) {
        try (Connection connection = getConnection()) {
            boolean previousAutoCommit = connection.getAutoCommit();
            connection.setAutoCommit(false);
            try {
                savePlayerData(connection, pd);
                connection.commit();
            } catch (SQLException exception) {
                connection.rollback();
                throw exception;
            } finally {
                connection.setAutoCommit(previousAutoCommit);
            }
        } catch (SQLException e) {
            getSafeLogger().log(Level.SEVERE, "Error saving player data to SQL", e);
        }
    }

    /**
     * Falls back to a named logger when the plugin logger is null or the call throws.
     */
    private Logger getSafeLogger() {
        // Fall back to a named logger when the plugin logger is unavailable.
        try {
            Logger logger = plugin.getLogger();
            return logger != null ? logger : Logger.getLogger("VGraves");
        } catch (Exception ignored) {
            return Logger.getLogger("VGraves");
        }
    }

    /**
     * Does not manage transactions itself; both callers turn off auto-commit first so that the
     * delete and the reinsert are all-or-nothing. An empty grave list leaves the player with no
     * stored graves.
     */
    private void savePlayerData(Connection connection, PlayerData pd) throws SQLException {
        try (PreparedStatement upsertPlayer = connection.prepareStatement("""
            INSERT INTO %s (uuid, tickets, buy_usage, ticket_usage)
            VALUES (?, ?, ?, ?)
            ON DUPLICATE KEY UPDATE
                tickets = VALUES(tickets),
                buy_usage = VALUES(buy_usage),
                ticket_usage = VALUES(ticket_usage)
            """.formatted(this.playerTable))) {
            upsertPlayer.setString(1, pd.getUuid());
            upsertPlayer.setInt(2, pd.getTickets());
            upsertPlayer.setInt(3, pd.getBuyUsage());
            upsertPlayer.setInt(4, pd.getTicketUsage());
            upsertPlayer.executeUpdate();
        }

        // Removing every stored grave and item for the player means any grave no longer in pd is
        // gone after the save.
        try (PreparedStatement deleteItems = connection.prepareStatement(
                "DELETE FROM " + this.graveItemTable + " WHERE player_uuid = ?");
             PreparedStatement deleteGraves = connection.prepareStatement(
                     "DELETE FROM " + this.graveTable + " WHERE player_uuid = ?")) {
            deleteItems.setString(1, pd.getUuid());
            deleteItems.executeUpdate();

            deleteGraves.setString(1, pd.getUuid());
            deleteGraves.executeUpdate();
        }

        if (pd.getGraves().isEmpty()) {
            return;
        }

        try (PreparedStatement insertGrave = connection.prepareStatement("""
            INSERT INTO %s
            (player_uuid, grave_id, created_at, created_at_ts, expires_at, expires_at_ts, world_name, x, y, z, xp, price)
            VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
            """.formatted(this.graveTable));
             PreparedStatement insertItem = connection.prepareStatement("""
            INSERT INTO %s
            (player_uuid, grave_id, item_type, item_order, inventory_slot, equipment_slot, item_b64)
            VALUES (?, ?, ?, ?, ?, ?, ?)
            """.formatted(this.graveItemTable))) {

            // Each grave adds one grave row and its item rows to two batches. The creation and
            // expiry times are stored both as ISO text and as timestamps, so either column can
            // serve loading and expiry queries.
            for (Grave grave : pd.getGraves()) {
                insertGrave.setString(1, pd.getUuid());
                insertGrave.setString(2, grave.getId());
                insertGrave.setString(3, grave.getCreatedAt().toString());
                insertGrave.setTimestamp(4, Timestamp.valueOf(grave.getCreatedAt()));
                insertGrave.setString(5, grave.getExpiresAt().toString());
                insertGrave.setTimestamp(6, Timestamp.valueOf(grave.getExpiresAt()));
                insertGrave.setString(7, grave.getWorldName());
                insertGrave.setDouble(8, grave.getX());
                insertGrave.setDouble(9, grave.getY());
                insertGrave.setDouble(10, grave.getZ());
                insertGrave.setInt(11, grave.getXp());
                insertGrave.setInt(12, grave.getPrice());
                insertGrave.addBatch();

                addItems(insertItem, pd.getUuid(), grave.getId(), "MAIN", grave.getItems());
                addItems(insertItem, pd.getUuid(), grave.getId(), "ARMOR", grave.getArmorItems());
                // The offhand item is written only when present, as a one-element list, so its
                // item_order is 0.
                if (grave.getOffhandItem() != null) {
                    addItems(insertItem, pd.getUuid(), grave.getId(), "OFFHAND", List.of(grave.getOffhandItem()));
                }
            }

            // The grave batch runs before the item batch.
            insertGrave.executeBatch();
            insertItem.executeBatch();
        }
    }

    /**
     * Null items, or items with blank data, are skipped without using up an order number: items
     * [A, null, B] get orders 0 and 1. The list position therefore compacts on reload, while
     * inventory_slot keeps the original slot.
     */
    private void addItems(PreparedStatement insertItem, String playerUuid,
                          String graveId, String itemType, List<SavedItem> items) throws SQLException {
        int order = 0;
        for (SavedItem savedItem : items) {
            if (savedItem == null || savedItem.getItemBase64() == null || savedItem.getItemBase64().isBlank()) {
                continue;
            }

            insertItem.setString(1, playerUuid);
            insertItem.setString(2, graveId);
            insertItem.setString(3, itemType);
            insertItem.setInt(4, order++);
            // A missing slot is stored as SQL NULL, which loadPlayerData detects through
            // wasNull().
            if (savedItem.getInventorySlot() == null) {
                insertItem.setNull(5, java.sql.Types.INTEGER);
            } else {
                insertItem.setInt(5, savedItem.getInventorySlot());
            }
            insertItem.setString(6, savedItem.getEquipmentSlot());
            insertItem.setString(7, savedItem.getItemBase64());
            insertItem.addBatch();
        }
    }


    /**
     * Each player is saved in its own transaction, so one failure is logged and the remaining
     * players are still saved.
     */
    @Override
    public void saveAll(Iterable<PlayerData> allCachedData) {
        for (PlayerData pd : allCachedData) {
            savePlayerData(pd);
        }
    }

    /**
     * Checking isClosed() makes a second call do nothing.
     */
    @Override
    public void close() {
        if (this.dataSource != null && !this.dataSource.isClosed()) {
            this.dataSource.close();
        }
    }
}
