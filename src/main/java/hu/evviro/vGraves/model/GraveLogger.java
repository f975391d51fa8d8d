/*
 * Appends one timestamped line per grave event to log.txt in the plugin's data folder. Each public
 * method builds a line like "[time] EVENT | Player: name | Location: world x y z" from now() and
 * location(), then passes it to the synchronized write(). write() opens the file in append mode
 * for that one line and closes it again, so entries build up across restarts.
 */
package hu.evviro.vGraves.model;

import hu.evviro.vGraves.VGraves;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

import org.bukkit.Location;
import org.bukkit.entity.Player;

public class GraveLogger {

    /**
     * Fixed in the constructor and set even if creating the file fails; the append writer creates
     * the file when it is still missing.
     */
    private final File logFile;
    private final DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    public GraveLogger(VGraves plugin) {
        File folder = plugin.getDataFolder();
        // The folder has to exist first, because Files.createFile does not create parent
        // directories.
        if (!folder.exists()) folder.mkdirs();

        this.logFile = new File(folder, "log.txt");
        try {
            if (!logFile.exists()) Files.createFile(logFile.toPath());
        } catch (IOException e) {
            plugin.getLogger().warning("Failed to create log.txt");
        }
    }

    private String now() {
        // The zone is read from config on every call rather than cached; an unknown zone id makes
        // ZoneId.of throw, so no line is written.
        String timezone = VGraves.getInstance().getConfig().getString("settings.time_zone", "Europe/Budapest");
        return ZonedDateTime.now(ZoneId.of(timezone)).format(formatter);
    }

    private String location(Location loc) {
        // One decimal per axis, e.g. world "world" at 12.34, 64, -5.06 gives "world 12.3 64.0
        // -5.1".
        return loc.getWorld().getName() + " " +
                String.format("%.1f %.1f %.1f", loc.getX(), loc.getY(), loc.getZ());
    }

    /**
     * Synchronized so lines from concurrent callers don't interleave; try-with-resources flushes
     * and closes the writer after each line.
     */
    private synchronized void write(String line) {
        try (FileWriter fw = new FileWriter(logFile, true);
             BufferedWriter bw = new BufferedWriter(fw)) {
            bw.write(line);
            bw.newLine();
        } catch (IOException ignored) {}
    }

    public void logDeath(Player player) {
        String line = String.format(
                "[%s] DEATH | Player: %s | Location: %s",
                now(),
                player.getName(),
                location(player.getLocation())
        );
        write(line);
    }

    public void logClaim(Player player, Location loc) {
        String line = String.format(
                "[%s] GIVE UP | Player: %s | Location: %s",
                now(), player.getName(), location(loc)
        );
        // The location comes from the caller and need not be the player's current position.
        write(line);
    }

    // claim
    public void logClaimCurrency(Player player, Location loc) {
        String line = String.format(
                "[%s] CLAIM_CURRENCY | Player: %s | Location: %s",
                now(),
                player.getName(),
                location(loc)
        );
        write(line);
    }

    public void logClaimTicket(Player player, Location loc) {
        String line = String.format(
                "[%s] CLAIM_TICKET | Player: %s | Location: %s",
                now(),
                player.getName(),
                location(loc)
        );
        write(line);
    }

    // expire
    public void logExpire(String playerName, Location loc) {
        // Takes the owner's name as a plain string, so no Player object is needed here.
        String line = String.format(
                "[%s] GRAVE_EXPIRED | Player: %s | Location: %s",
                now(),
                playerName,
                location(loc)
        );
        write(line);
    }

    public void logExpireReleased(String playerName, Location loc) {
        String line = String.format(
                "[%s] GRAVE_EXPIRED_DROP | Player: %s | Location: %s",
                now(),
                playerName,
                location(loc)
        );
        write(line);
    }
}
