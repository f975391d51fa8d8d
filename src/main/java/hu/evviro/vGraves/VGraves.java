/*
 * Boots and runs a graves plugin for a Bukkit server. onEnable creates the data folders, refreshes
 * the bundled YAML files, builds the lang, storage, GUI, currency and API objects, registers
 * listeners, commands and the API service, and starts a repeating cleanup of expired graves.
 * onDisable and reloadAllConfigs tear down in a similar order: close open plugin menus, flush
 * pending currency checks, save the player data, then close the storage. reloadAllConfigs then
 * rebuilds the components from the refreshed files. The other classes reach the shared components
 * through the getters and the static instance.
 */
package hu.evviro.vGraves;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import hu.evviro.vGraves.api.VGravesApi;
import hu.evviro.vGraves.api.VGravesApiImpl;
import hu.evviro.vGraves.commands.VGravesAdminCommand;
import hu.evviro.vGraves.commands.VGravesCommand;
import hu.evviro.vGraves.config.YamlResourceUpdater;
import hu.evviro.vGraves.currency.CurrencyHandler;
import hu.evviro.vGraves.data.GraveManager;
import hu.evviro.vGraves.gui.GraveGuiService;
import hu.evviro.vGraves.hooks.PAPIExpansion;
import hu.evviro.vGraves.lang.LangManager;
import hu.evviro.vGraves.listeners.PlayerDeathListener;
import hu.evviro.vGraves.listeners.PlayerDeathListenerWithoutWorldGuard;
import hu.evviro.vGraves.listeners.TicketUsage;
import hu.evviro.vGraves.model.GraveLogger;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

public final class VGraves extends JavaPlugin {

    /**
     * Set at the start of onEnable, so it is null before the plugin is enabled.
     */
    private static VGraves instance;
    private Gson gson;
    private GraveManager graveManager;
    private LangManager lang;
    private GraveGuiService graveGuiService;
    private CurrencyHandler currencyHandler;
    private GraveLogger graveLogger;
    private VGravesApi api;
    /**
     * Loaded from database.yml by loadDatabaseConfig and replaced on each reload.
     */
    private FileConfiguration databaseConfig;
    /**
     * Handle to the repeating cleanup timer, kept so that disable and reload can cancel it before
     * a new one is started.
     */
    private BukkitTask cleanupTask;

    @Override
    public void onEnable() {
        instance = this;
        if (!getDataFolder().exists()) {
            getDataFolder().mkdirs();
        }

        // The config must be refreshed and read before LangManager is built, because the lang file
        // path is taken from config.yml.
        updateBundledConfigs();
        reloadConfig();

        gson = new GsonBuilder().setPrettyPrinting().create();
        lang = new LangManager(this);

        File playersDir = new File(getDataFolder(), "players");
        if (!playersDir.exists()) {
            playersDir.mkdirs();
        }

        graveLogger = new GraveLogger(this);
        // GraveGuiService takes the manager built here, so the manager must exist first, and
        // VGravesApiImpl reads all of these through the plugin's getters.
        graveManager = new GraveManager(this);
        graveGuiService = new GraveGuiService(this, graveManager);
        currencyHandler = new CurrencyHandler(this);
        api = new VGravesApiImpl(this);
        getServer().getServicesManager().register(VGravesApi.class, api, this, ServicePriority.Normal);
        // Only one death listener is registered: the WorldGuard variant when that plugin is
        // enabled, and the plain variant otherwise.
        if (Bukkit.getPluginManager().isPluginEnabled("WorldGuard")) {
            getServer().getPluginManager().registerEvents(new PlayerDeathListener(this), this);
        } else {
            getServer().getPluginManager().registerEvents(new PlayerDeathListenerWithoutWorldGuard(this), this);
        }
        getServer().getPluginManager().registerEvents(new TicketUsage(), this);
        getCommand("vgraves").setExecutor(new VGravesCommand(this));
        VGravesAdminCommand adminCommand = new VGravesAdminCommand(this);
        getCommand("vgravesadmin").setExecutor(adminCommand);
        getCommand("vgravesadmin").setTabCompleter(adminCommand);

        // Defaults to true when the key is missing, so expired graves are cleaned at startup
        // unless this is turned off.
        if (getConfig().getBoolean("settings.cleanup_on_start", true)) {
            getLogger().info("Cleaning up expired graves on startup...");
            graveManager.cleanupExpired();
        }

        scheduleCleanupTask();
        // The quit handler reads the graveManager field on each event, so after a reload it
        // reaches the new manager and not the one that was closed.
        getServer().getPluginManager().registerEvents(new Listener() {
            @EventHandler
            public void onQuit(PlayerQuitEvent event) {
                graveManager.unloadPlayer(event.getPlayer().getUniqueId());
            }
        }, this);

        if (Bukkit.getPluginManager().isPluginEnabled("PlaceholderAPI")) {
            new PAPIExpansion().register();
        }

        getLogger().info("VGraves enabled.");
    }

    @Override
    public void onDisable() {
        // Menus are closed first, while graveGuiService can still recognise their titles.
        closeAllGraveMenus();

        if (currencyHandler != null) {
            currencyHandler.flushPendingVerifications();
        }

        if (getConfig().getBoolean("settings.autosave_on_disable", true)) {
            getLogger().info("Saving all player data before disable...");
            try {
                // Saving runs before graveManager.close(). A save failure is only logged, so the
                // task cancel, the close and the service unregistration still run.
                graveManager.saveAll();
            } catch (Exception e) {
                getLogger().log(Level.SEVERE, "Error while saving: ", e);
            }
        }

        if (cleanupTask != null) {
            cleanupTask.cancel();
            cleanupTask = null;
        }

        if (graveManager != null) {
            graveManager.close();
        }

        // Removes every service this plugin registered, including the VGravesApi entry.
        getServer().getServicesManager().unregisterAll(this);
        getLogger().info("VGraves disabled.");
    }

    public static VGraves getInstance() {
        return instance;
    }

    public Gson getGson() {
        return gson;
    }

    public GraveManager getGraveManager() {
        return graveManager;
    }

    public LangManager getLang() {
        return lang;
    }

    public GraveGuiService getGraveGuiService() {
        return graveGuiService;
    }

    public CurrencyHandler getCurrencyHandler() {
        return currencyHandler;
    }

    public GraveLogger getGraveLogger() {
        return graveLogger;
    }

    public VGravesApi getApi() {
        return api;
    }

    public FileConfiguration getDatabaseConfig() {
        return databaseConfig;
    }

    /**
     * Resolved from the current config on each call, so a changed messages.lang_file takes effect
     * after reloadConfig.
     */
    public File getConfiguredLangFile() {
        return new File(getDataFolder(), resolveConfiguredLangPath());
    }

    /**
     * Saves and closes the current storage, re-reads all YAML files, then builds new lang,
     * storage, GUI, currency and API objects.
     */
    public void reloadAllConfigs() {
        // Runs before graveGuiService is replaced, because the old service is what recognises the
        // titles of menus that are open.
        closeAllGraveMenus();
        getLogger().info("[VGraves] Reloading configs...");

        if (currencyHandler != null) {
            currencyHandler.flushPendingVerifications();
        }

        GraveManager previousManager = graveManager;
        if (previousManager != null) {
            try {
                previousManager.saveAll();
            } catch (Exception e) {
                getLogger().log(Level.SEVERE, "[VGraves] Failed to save player data before reload!", e);
            }
            previousManager.close();
        }

        // The timer is cancelled so that scheduleCleanupTask does not leave two timers running.
        if (cleanupTask != null) {
            cleanupTask.cancel();
            cleanupTask = null;
        }

        updateBundledConfigs();
        reloadConfig();
        loadDatabaseConfig();

        try {
            // If the constructor throws, the field keeps the previous LangManager, because the
            // assignment never happens.
            lang = new LangManager(this);
        } catch (Exception e) {
            getLogger().log(Level.SEVERE, "[VGraves] Failed to reload " + getConfig().getString("messages.lang_file", "lang_en") + "!", e);
        }

        // The closed previous manager is not kept: if the new one fails, there is none, and the
        // cleanup task is not rescheduled.
        graveManager = null;
        graveGuiService = null;
        try {
            graveManager = new GraveManager(this);
            graveGuiService = new GraveGuiService(this, graveManager);
        } catch (Exception e) {
            getLogger().log(Level.SEVERE, "[VGraves] Failed to reload storage / GUI configs!", e);
        }

        currencyHandler = new CurrencyHandler(this);
        // The old API is unregistered before the new one is registered, so the ServicesManager
        // holds one entry from this plugin.
        getServer().getServicesManager().unregisterAll(this);
        api = new VGravesApiImpl(this);
        getServer().getServicesManager().register(VGravesApi.class, api, this, ServicePriority.Normal);

        if (graveManager != null) {
            scheduleCleanupTask();
        }

        getLogger().info("[VGraves] All configs reloaded successfully.");
    }

    private void scheduleCleanupTask() {
        // Runs on the main thread every 12000 ticks, starting 12000 ticks from now; at the nominal
        // 20 ticks per second that is every ten minutes.
        cleanupTask = Bukkit.getScheduler().runTaskTimer(
                this,
                () -> {
                    // Reads the field on each run, so it follows the manager swapped in by a
                    // reload and does nothing when there is none.
                    if (graveManager != null) {
                        graveManager.cleanupExpired();
                    }
                },
                12000L,
                12000L
        );
    }

    /**
     * Each call passes a bundled resource, its target file in the data folder, a version key and
     * the version expected for that file.
     */
    private void updateBundledConfigs() {
        YamlResourceUpdater.ensureVersionedDefaults(this, "config.yml", new File(getDataFolder(), "config.yml"), "config-version", 2);
        // Reloads here so that ensureConfiguredLangFile reads messages.lang_file from the
        // config.yml just updated.
        reloadConfig();
        YamlResourceUpdater.ensureVersionedDefaults(this, "database.yml", new File(getDataFolder(), "database.yml"), "config-version", 2);
        YamlResourceUpdater.ensureVersionedDefaults(this, "guis/main.yml", new File(getDataFolder(), "guis/main.yml"), "gui-version", 2);
        YamlResourceUpdater.ensureVersionedDefaults(this, "guis/view.yml", new File(getDataFolder(), "guis/view.yml"), "gui-version", 2);
        YamlResourceUpdater.ensureVersionedDefaults(this, "guis/admin_main.yml", new File(getDataFolder(), "guis/admin_main.yml"), "gui-version", 2);
        YamlResourceUpdater.ensureVersionedDefaults(this, "guis/admin_view.yml", new File(getDataFolder(), "guis/admin_view.yml"), "gui-version", 2);
        ensureConfiguredLangFile();
        loadDatabaseConfig();
    }

    /**
     * YamlConfiguration.loadConfiguration does not throw on a missing or malformed file; it logs
     * the problem and returns an empty configuration.
     */
    private void loadDatabaseConfig() {
        File databaseFile = new File(getDataFolder(), "database.yml");
        databaseConfig = YamlConfiguration.loadConfiguration(databaseFile);
    }

    private void ensureConfiguredLangFile() {
        String resourcePath = resolveConfiguredLangPath();
        File targetFile = new File(getDataFolder(), resourcePath);
        migrateLegacyLangFileIfNeeded(targetFile);

        // Bundled lang files are synced with their resource. A custom name that is not in the jar
        // is left as is, and a warning is logged only when the file is also absent from disk.
        if (getResource(resourcePath) != null) {
            YamlResourceUpdater.ensureDefaults(this, resourcePath, targetFile);
            return;
        }

        if (!targetFile.exists()) {
            getLogger().warning("Configured lang file was not found in plugin resources or data folder: " + resourcePath);
        }
    }

    /**
     * Copies a lang file from the data folder root into its resolved path when only the root copy
     * exists, for example lang_en.yml into lang/lang_en.yml. The root copy is left in place.
     */
    private void migrateLegacyLangFileIfNeeded(File targetFile) {
        if (targetFile.exists()) {
            return;
        }

        File parent = targetFile.getParentFile();
        // The parent folder is created even when there is no root copy, so the later write to the
        // target path has a folder.
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }

        File legacyFile = new File(getDataFolder(), targetFile.getName());
        if (!legacyFile.exists()) {
            return;
        }

        try {
            Files.copy(legacyFile.toPath(), targetFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            getLogger().warning("Failed to migrate legacy lang file to lang folder: " + legacyFile.getName());
        }
    }

    /**
     * Turns messages.lang_file into a path under the data folder: "lang_de" becomes "lang_de.yml",
     * then "lang/lang_de.yml". A value such as "custom\fr" becomes "custom/fr.yml" and keeps its
     * own folder, because it already contains a slash.
     */
    private String resolveConfiguredLangPath() {
        String configured = getConfig().getString("messages.lang_file", "lang_en.yml");
        String normalized = configured == null ? "lang_en.yml" : configured.replace('\\', '/');
        if (!normalized.endsWith(".yml")) {
            normalized = normalized + ".yml";
        }
        if (!normalized.contains("/")) {
            normalized = "lang/" + normalized;
        }
        return normalized;
    }

    /**
     * Only inventories whose title the GUI service recognises are closed; when the service is
     * null, no menu is closed.
     */
    private void closeAllGraveMenus() {
        for (Player player : Bukkit.getOnlinePlayers()) {
            String currentTitle = player.getOpenInventory().getTitle();
            if (graveGuiService != null && graveGuiService.isPluginMenuTitle(currentTitle)) {
                player.closeInventory();
            }
        }
    }
}
