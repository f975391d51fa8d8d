/*
 * Persists each player's PlayerData as a pretty-printed UTF-8 JSON file named after their UUID, in
 * a "players" folder under the plugin's data folder. Gson is set up with adapters for Optional and
 * LocalDateTime. A single load falls back to fresh data carrying the requested UUID. The bulk load
 * drops unreadable records, and the expired-owner query is built on top of the bulk load.
 */
package hu.evviro.vGraves.data;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import hu.evviro.vGraves.VGraves;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.logging.Level;

public class JSONStorage implements Storage{

    private final VGraves plugin;
    private final Gson gson;
    private final File playersDir;

    public JSONStorage(VGraves plugin) {
        this.plugin = plugin;
        this.gson = new GsonBuilder()
                .setPrettyPrinting()
                .serializeNulls()
                .disableHtmlEscaping()
                .registerTypeAdapterFactory(OptionalTypeAdapter.FACTORY)
                .registerTypeAdapter(LocalDateTime.class, new LocalDateTimeAdapter())
                .create();
        this.playersDir = new File(plugin.getDataFolder(), "players");
        // The folder is created up front so that later saves can write straight into it.
        if (!playersDir.exists()) playersDir.mkdirs();
    }

    // Load player data from JSONStorage
    @Override
    public PlayerData loadPlayerData(UUID uuid) {
        // There is no cache here, so both load methods read the file on every call.
        return loadPlayerDataDirect(uuid);
    }

    @Override
    public PlayerData loadPlayerDataDirect(UUID uuid) {
        File f = new File(playersDir, uuid.toString() + ".json");
        // If reading or parsing fails, the error is logged and, as for a missing file, empty data
        // with the UUID set is returned.
        if (f.exists()) {
            try (Reader r = new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8)) {
                // Gson returns null for an empty file, which counts as unreadable too.
                return Objects.requireNonNull(gson.fromJson(r, PlayerData.class), "empty file");
            } catch (Exception e) {
                plugin.getLogger().log(Level.SEVERE, "[VGraves] Could not read player data from " + f.getName(), e);
            }
        }
        PlayerData pd = new PlayerData();
        pd.setUuid(uuid.toString());
        return pd;
    }

    @Override
    public List<PlayerData> loadAllPlayerData() {
        List<PlayerData> allData = new ArrayList<>();
        // The name is lowercased before matching, so ".JSON" files are picked up too. listFiles
        // gives null when the folder is missing or cannot be read, which yields an empty list.
        File[] files = playersDir.listFiles((dir, name) -> name.toLowerCase().endsWith(".json"));
        if (files == null) return allData;

        for (File file : files) {
            try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
                PlayerData playerData = gson.fromJson(reader, PlayerData.class);
                // Unlike a single load, the UUID is not recovered from the file name here. A
                // record without one is dropped.
                if (playerData != null && playerData.getUuid() != null && !playerData.getUuid().isBlank()) {
                    allData.add(playerData);
                }
            } catch (Exception exception) {
                // Skip malformed files
            }
        }

        return allData;
    }

    @Override
    public List<UUID> loadPlayersWithExpiredGraves() {
        List<UUID> expiredOwners = new ArrayList<>();
        for (PlayerData playerData : loadAllPlayerData()) {
            if (playerData.getUuid() == null || playerData.getUuid().isBlank()) {
                continue;
            }

            // A player is listed once if any of their graves reports itself expired, regardless of
            // how many have.
            boolean hasExpired = playerData.getGraves().stream().anyMatch(Grave::isExpired);
            if (!hasExpired) {
                continue;
            }

            try {
                // UUID.fromString throws IllegalArgumentException for text not in UUID form. That
                // player is skipped.
                expiredOwners.add(UUID.fromString(playerData.getUuid()));
            } catch (IllegalArgumentException ignored) {
                // Ignore invalid player UUID entries in files
            }
        }
        return expiredOwners;
    }

    @Override
    public void savePlayerData(PlayerData pd) {
        // The target file is chosen from the data's own UUID. FileOutputStream truncates any
        // existing file before Gson writes the new content.
        File f = new File(playersDir, pd.getUuid() + ".json");
        try (Writer w = new OutputStreamWriter(new FileOutputStream(f), StandardCharsets.UTF_8)) {
            gson.toJson(pd, w);
        } catch (Exception e) {
            plugin.getLogger().log(Level.SEVERE, "[VGraves] Error saving player data to " + f.getName(), e);
        }
    }

    @Override
    public void saveAll(Iterable<PlayerData> all) {
        for (PlayerData pd : all) {
            // Errors are caught and logged inside savePlayerData, so one failed save does not stop
            // the others.
            savePlayerData(pd);
        }
    }

    @Override
    public void close() {
        // nothing to close for JSONStorage
    }
}
