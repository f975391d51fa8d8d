package hu.evviro.vGraves;

import hu.evviro.vGraves.data.Grave;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;
import standin.server.StandInPlayer;
import standin.server.StandInServer;

/**
 * The stand-in server with VGraves loaded from the test class path through its plugin.yml, as a
 * server loads it, and driven by console lines. One start per test class: each class runs in its
 * own JVM because the GUI library binds its listeners once per class loader.
 */
public final class TestServer {

    public final StandInServer server;
    public final VGraves plugin;
    /** config.yml as the start left it. */
    public final String startConfig;

    /**
     * Plugins are loaded and then enabled, and startConfig is read only after that, since the
     * enable writes config.yml.
     */
    public TestServer(File folder, String... standIns) {
        server = new StandInServer(folder, standIns);
        // Loaded through the test class loader so the plugin.yml on the test class path is the one
        // used.
        plugin = (VGraves) server.loadPlugin(TestServer.class.getClassLoader());
        server.enablePlugins();
        startConfig = read(config());
    }

    /** Starts with every stand-in plugin (PlaceholderAPI, Economy, WorldGuard). */
    public static TestServer withAllStandIns(File folder) {
        return new TestServer(folder, "PlaceholderAPI", "Economy", "WorldGuard");
    }

    public String run(String line) {
        return server.console(line);
    }

    /** Joins a new player; every test uses its own names so its graves and balances start empty. */
    public StandInPlayer join(String name) {
        run("join " + name);
        return server.getKnownPlayer(name);
    }

    /** Sets a key in plugins/VGraves/config.yml (or another data file) and reloads as an admin would. */
    public void set(String file, String path, Object value) {
        File target = new File(plugin.getDataFolder(), file);
        // A missing file loads as an empty configuration, so the save creates it with only this
        // key.
        YamlConfiguration config = YamlConfiguration.loadConfiguration(target);
        config.set(path, value);
        try {
            config.save(target);
        } catch (IOException e) {
            // Wrapped so callers need no checked exceptions.
            throw new IllegalStateException(e);
        }
        // The reload makes the value take effect at once and gives the plugin a new grave manager.
        run("vgravesadmin reload");
    }

    public Path config() {
        return new File(plugin.getDataFolder(), "config.yml").toPath();
    }

    /** Writes config.yml (and reloads), e.g. back to startConfig after a test changed settings. */
    public void writeConfig(String text) {
        try {
            Files.writeString(config(), text);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // Same reload as set, so the written text applies immediately.
        run("vgravesadmin reload");
    }

    private static String read(Path path) {
        try {
            return Files.readString(path);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The player's graves as VGraves holds them. */
    public List<Grave> graves(StandInPlayer player) {
        return plugin.getGraveManager().getPlayerGraves(player.getUniqueId());
    }

    public String lang(String key) {
        return plugin.getLang().translateMessage(key);
    }

    public void stop() {
        server.stop();
    }
}
