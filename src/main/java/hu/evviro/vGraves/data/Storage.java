/*
 * Contract for loading and saving per-player grave data, listing owners with expired graves, and
 * releasing the backend.
 */
package hu.evviro.vGraves.data;

import java.util.List;
import java.util.UUID;

public interface Storage {
    PlayerData loadPlayerData(UUID uuid);
    PlayerData loadPlayerDataDirect(UUID uuid);
    List<PlayerData> loadAllPlayerData();
    List<UUID> loadPlayersWithExpiredGraves();
    void savePlayerData(PlayerData pd);
    void saveAll(Iterable<PlayerData> all);
    void close();
}
