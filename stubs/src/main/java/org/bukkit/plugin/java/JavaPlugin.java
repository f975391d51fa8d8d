// Stand-in for the Paper server API (no registry serves it): only what is called.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

/**
 * A plugin's main class. The host builds it with the no-arg constructor, then calls {@link #init} once
 * and {@link #setEnabled} to enable and disable it.
 */
public abstract class JavaPlugin implements Plugin {
    private Server server;
    private PluginDescriptionFile description;
    private File dataFolder;
    private ClassLoader classLoader;
    private boolean builtIn;
    private boolean enabled;
    private Logger logger;
    private FileConfiguration config;

    /** Called by the stand-in host only. Built-in plugins are the host's own stand-in plugins. */
    public final void init(Server server, PluginDescriptionFile description, File dataFolder, ClassLoader classLoader, boolean builtIn) {
        this.server = server;
        this.description = description;
        this.dataFolder = dataFolder;
        this.classLoader = classLoader;
        this.builtIn = builtIn;
    }

    /** Called by the stand-in host: runs onEnable or onDisable when the state changes. */
    public final void setEnabled(boolean enabled) {
        if (this.enabled != enabled) {
            this.enabled = enabled;
            if (enabled) {
                onEnable();
            } else {
                onDisable();
            }
        }
    }

    @Override
    public void onEnable() {
    }

    @Override
    public void onDisable() {
    }

    @Override
    public final boolean isEnabled() {
        return enabled;
    }

    @Override
    public final String getName() {
        return description.getName();
    }

    @Override
    public final PluginDescriptionFile getDescription() {
        return description;
    }

    @Override
    public final File getDataFolder() {
        return dataFolder;
    }

    @Override
    public final Server getServer() {
        return server;
    }

    /** Messages go to the server log prefixed with "[Name] ". */
    @Override
    public Logger getLogger() {
        if (logger == null) {
            String prefix = "[" + getName() + "] ";
            logger = new Logger(getName(), null) {
                @Override
                public void log(LogRecord record) {
                    record.setMessage(prefix + record.getMessage());
                    super.log(record);
                }
            };
            logger.setParent(server.getLogger());
        }
        return logger;
    }

    public PluginCommand getCommand(String name) {
        PluginCommand command = server.getPluginCommand(name);
        return command != null && command.getPlugin() == this ? command : null;
    }

    public FileConfiguration getConfig() {
        if (config == null) {
            reloadConfig();
        }
        return config;
    }

    /** Reads config.yml of the data folder, with the plugin's own config.yml as defaults. */
    public void reloadConfig() {
        config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
        InputStream defaults = getResource("config.yml");
        if (defaults != null) {
            try (InputStreamReader reader = new InputStreamReader(defaults, StandardCharsets.UTF_8)) {
                config.setDefaults(YamlConfiguration.loadConfiguration(reader));
            } catch (IOException e) {
                getLogger().log(Level.WARNING, "Cannot read the bundled config.yml", e);
            }
        }
    }

    /** A file from the plugin's own jar (or, on the class path, its loader); null when absent. */
    public InputStream getResource(String path) {
        URL url = classLoader instanceof URLClassLoader jar ? jar.findResource(path) : classLoader.getResource(path);
        if (url == null) {
            return null;
        }
        try {
            URLConnection connection = url.openConnection();
            connection.setUseCaches(false);
            return connection.getInputStream();
        } catch (IOException e) {
            return null;
        }
    }

    /** Copies a resource into the data folder; an existing file is kept (with a warning) unless replace. */
    public void saveResource(String path, boolean replace) {
        // A null path throws NullPointerException here, where Bukkit rejects a null or empty path
        // with IllegalArgumentException.
        path = path.replace('\\', '/');
        InputStream in = getResource(path);
        if (in == null) {
            throw new IllegalArgumentException("No resource " + path + " in " + getName());
        }
        File out = new File(dataFolder, path);
        out.getParentFile().mkdirs();
        try (in) {
            if (out.exists() && !replace) {
                getLogger().warning("Not saving " + path + ": " + out + " already exists");
                return;
            }
            Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            getLogger().log(Level.SEVERE, "Cannot save " + path + " to " + out, e);
        }
    }

    /**
     * The plugin whose class loader loaded the class; where several plugins share that loader (everything on
     * the class path in tests), the one that is not a built-in stand-in.
     */
    public static JavaPlugin getProvidingPlugin(Class<?> type) {
        JavaPlugin found = null;
        for (Plugin plugin : Bukkit.getPluginManager().getPlugins()) {
            if (plugin instanceof JavaPlugin java && java.classLoader == type.getClassLoader()
                    && (found == null || found.builtIn && !java.builtIn)) {
                found = java;
            }
        }
        if (found == null) {
            throw new IllegalArgumentException(type + " is not provided by a plugin");
        }
        return found;
    }
}
