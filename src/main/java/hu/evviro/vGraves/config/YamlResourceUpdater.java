/*
 * Keeps a plugin's YAML file on disk in step with the copy bundled in the plugin jar.
 * ensureVersionedDefaults first confirms that the bundled resource exists, then writes it out if
 * the file is absent; otherwise it loads both copies. A file that cannot be parsed is backed up
 * with a ".broken" suffix and replaced. A file that parses gets every missing key copied in from
 * the bundled defaults, and existing values are kept. When a version path and a non-negative
 * expected version are given, the stored marker then decides whether per-resource migration steps
 * rewrite values before the marker is raised, and the file is saved only if something changed.
 */
package hu.evviro.vGraves.config;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public final class YamlResourceUpdater {

    private YamlResourceUpdater() {}

    /**
     * Passing a null version path and -1 skips the whole version step, so only missing keys are
     * merged.
     */
    public static void ensureDefaults(JavaPlugin plugin, String resourcePath, File targetFile) {
        ensureVersionedDefaults(plugin, resourcePath, targetFile, null, -1);
    }

    public static void ensureVersionedDefaults(JavaPlugin plugin, String resourcePath, File targetFile, String versionPath, int expectedVersion) {
        // This stream only proves the resource exists; loadBundledYaml opens it again later. A
        // missing resource is logged and the target file is left untouched.
        try (InputStream bundled = plugin.getResource(resourcePath)) {
            if (bundled == null) {
                plugin.getLogger().warning("Missing bundled resource: " + resourcePath);
                return;
            }
        } catch (IOException ignored) {
            // Only closing the existence check's stream failed.
        }

        // The result of mkdirs is not checked; a failure shows up later when the file is written.
        File parent = targetFile.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }

        if (!targetFile.exists()) {
            // With no file on disk, the bundled copy is written as is and the method returns, so a
            // fresh file is neither merged nor migrated.
            plugin.saveResource(resourcePath, false);
            return;
        }

        // Invalid or unreadable bundled YAML throws IllegalStateException from here to the caller.
        YamlConfiguration defaults = loadBundledYaml(plugin, resourcePath);
        YamlConfiguration current = tryLoadYaml(targetFile);

        if (current == null) {
            backupAndReplaceBrokenFile(plugin, resourcePath, targetFile);
            return;
        }

        // This value is null when the file had no marker. Setting null back removes the key, so
        // applyVersionMigration reads 0 through getInt and treats the file as unversioned.
        Object storedVersion = versionPath == null ? null : current.get(versionPath);
        boolean changed = mergeMissingValues(defaults, current);

        if (versionPath != null && expectedVersion >= 0) {
            // Missing keys are merged before migrating, so the migration steps see any newly added
            // sections; the merged-in bundled marker is taken back so an older file still migrates.
            current.set(versionPath, storedVersion);
            changed |= applyVersionMigration(plugin, resourcePath, current, versionPath, expectedVersion);
        }

        // A single save covers both the merge and the migration. A failed save is only logged, so
        // the same work is redone on the next call.
        if (changed) {
            try {
                current.save(targetFile);
            } catch (IOException e) {
                plugin.getLogger().warning("Failed to update config file: " + targetFile.getName());
            }
        }
    }

    /**
     * Returns whether current was modified. A matching marker does nothing. A marker of 0 or
     * below, which includes a missing or non-numeric one, is always stamped with expectedVersion.
     * An older positive marker is raised only when the branch reports migrated. A newer marker is
     * left alone. For example, config.yml stored at 1 with 2 expected runs the config steps and
     * ends at 2.
     */
    private static boolean applyVersionMigration(JavaPlugin plugin, String resourcePath, YamlConfiguration current,
            String versionPath, int expectedVersion) {
        int currentVersion = current.getInt(versionPath, 0);
        if (currentVersion == expectedVersion) {
            return false;
        }

        if (currentVersion <= 0) {
            plugin.getLogger().info("Initializing version marker for " + resourcePath + " -> " + expectedVersion);
            runMigrationBranch(plugin, resourcePath, current, currentVersion, expectedVersion);
            current.set(versionPath, expectedVersion);
            return true;
        }

        if (currentVersion < expectedVersion) {
            plugin.getLogger().info("Migrating " + resourcePath + " from version " + currentVersion + " to " + expectedVersion);
            MigrationStepResult result = runMigrationBranch(plugin, resourcePath, current, currentVersion, expectedVersion);
            if (!result.migrated()) {
                plugin.getLogger().warning("No concrete migration path is available for " + resourcePath
                        + " from version " + currentVersion + " to " + expectedVersion + ".");
                // The marker stays at the old version, so the same attempt and this warning repeat
                // on every load.
                return result.changed();
            }

            current.set(versionPath, expectedVersion);
            return true;
        }

        plugin.getLogger().warning(resourcePath + " is newer than this plugin expects ("
                + currentVersion + " > " + expectedVersion + "). Leaving custom values intact.");
        return false;
    }

    /**
     * At most one branch runs, chosen by resource name, and each applies only when moving from
     * below 2 to 2 or above. migrated starts true for an unversioned file, so an unmatched
     * resource still counts as migrated then, but not from an older positive version.
     */
    private static MigrationStepResult runMigrationBranch(JavaPlugin plugin, String resourcePath, YamlConfiguration current,
            int currentVersion, int expectedVersion) {
        boolean changed = false;
        boolean migrated = currentVersion <= 0;

        if ("config.yml".equals(resourcePath) && currentVersion < 2 && expectedVersion >= 2) {
            plugin.getLogger().info("Applying config.yml migration steps for version 2 defaults.");
            // The suffix is added before the folder check, so "en" becomes "en.yml" and then
            // "lang/en.yml", and "lang\en" becomes "lang/en.yml". An existing path is written back
            // only if normalizing altered it.
            String langFile = current.getString("messages.lang_file");
            if (langFile != null && !langFile.isBlank()) {
                String normalized = langFile.replace('\\', '/');
                if (!normalized.endsWith(".yml")) {
                    normalized = normalized + ".yml";
                }
                if (!normalized.contains("/")) {
                    normalized = "lang/" + normalized;
                }
                if (!normalized.equals(langFile)) {
                    current.set("messages.lang_file", normalized);
                    changed = true;
                }
            }

            changed |= normalizeMenuPath(current, "menus.main_menu", "guis/main.yml");
            changed |= normalizeMenuPath(current, "menus.view_menu", "guis/view.yml");
            changed |= normalizeMenuPath(current, "menus.admin_main_menu", "guis/admin_main.yml");
            changed |= normalizeMenuPath(current, "menus.admin_view_menu", "guis/admin_view.yml");
            migrated = true;
            return new MigrationStepResult(changed, migrated);
        }

        if (resourcePath.startsWith("guis/") && currentVersion < 2 && expectedVersion >= 2) {
            plugin.getLogger().info("Applying GUI migration steps for " + resourcePath + " version 2 defaults.");
            // No values are rewritten here. The marker may be raised only if the file already has
            // both title and rows.
            migrated = current.contains("title") && current.contains("rows");
            return new MigrationStepResult(changed, migrated);
        }

        // The database file needs no value changes, so it only counts as migrated.
        if ("database.yml".equals(resourcePath) && currentVersion < 2 && expectedVersion >= 2) {
            migrated = true;
            return new MigrationStepResult(changed, migrated);
        }

        return new MigrationStepResult(changed, migrated);
    }

    /**
     * A missing or blank entry gets the fallback. Otherwise backslashes become slashes, "guis/" is
     * prefixed when no slash remains, and ".yml" is appended, so "main" becomes "guis/main.yml".
     * Returns true only when the stored value changed.
     */
    private static boolean normalizeMenuPath(YamlConfiguration current, String path, String fallback) {
        String configured = current.getString(path);
        if (configured == null || configured.isBlank()) {
            current.set(path, fallback);
            return true;
        }

        String normalized = configured.replace('\\', '/');
        if (!normalized.contains("/")) {
            normalized = "guis/" + normalized;
        }
        if (!normalized.endsWith(".yml")) {
            normalized = normalized + ".yml";
        }
        if (!normalized.equals(configured)) {
            current.set(path, normalized);
            return true;
        }
        return false;
    }

    /**
     * changed reports whether values were rewritten, and migrated reports whether the version
     * marker may be advanced.
     */
    private record MigrationStepResult(boolean changed, boolean migrated) {
    }

    /**
     * Reads the bundled resource as UTF-8.
     */
    private static YamlConfiguration loadBundledYaml(JavaPlugin plugin, String resourcePath) {
        try (InputStream inputStream = plugin.getResource(resourcePath);
             InputStreamReader reader = new InputStreamReader(inputStream, StandardCharsets.UTF_8)) {
            YamlConfiguration config = new YamlConfiguration();
            config.load(reader);
            return config;
        } catch (InvalidConfigurationException e) {
            throw new IllegalStateException("Bundled resource is not valid YAML: " + resourcePath, e);
        } catch (IOException e) {
            throw new IllegalStateException("Failed to read bundled resource: " + resourcePath, e);
        }
    }

    /**
     * Returns null for both an unreadable file and invalid YAML; the caller treats either as a
     * broken file.
     */
    private static YamlConfiguration tryLoadYaml(File file) {
        try {
            YamlConfiguration config = new YamlConfiguration();
            config.load(file);
            return config;
        } catch (IOException | InvalidConfigurationException e) {
            return null;
        }
    }

    /**
     * For example, config.yml is copied to config.yml.broken in the same folder, replacing any
     * earlier backup, before the original is deleted.
     */
    private static void backupAndReplaceBrokenFile(JavaPlugin plugin, String resourcePath, File targetFile) {
        File backup = new File(targetFile.getParentFile(), targetFile.getName() + ".broken");
        try {
            Files.copy(targetFile.toPath(), backup.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            plugin.getLogger().warning("Failed to create backup for broken config: " + targetFile.getName());
            // Without a backup the broken file is kept, not replaced.
            return;
        }

        try {
            // The delete is required because saveResource with replace=false does not overwrite an
            // existing file.
            Files.deleteIfExists(targetFile.toPath());
            plugin.saveResource(resourcePath, false);
            plugin.getLogger().warning("Replaced invalid YAML file with bundled default: " + targetFile.getName());
        } catch (IOException e) {
            plugin.getLogger().warning("Failed to replace invalid YAML file: " + targetFile.getName());
        }
    }

    /**
     * Walks the defaults one level at a time while target stays the same section, so default paths
     * address target from its top. Keys found only in target are kept. A default scalar is added
     * only where target has nothing at that path. Where the default is a section and target holds
     * a plain value, createSection replaces that value with an empty section before recursing.
     */
    private static boolean mergeMissingValues(ConfigurationSection defaults, ConfigurationSection target) {
        boolean changed = false;

        for (String key : defaults.getKeys(false)) {
            Object defaultValue = defaults.get(key);
            String path = defaults.getCurrentPath() == null ? key : defaults.getCurrentPath() + "." + key;

            if (defaultValue instanceof ConfigurationSection defaultSection) {
                if (!target.isConfigurationSection(path)) {
                    target.createSection(path);
                    changed = true;
                }
                if (mergeMissingValues(defaultSection, target)) {
                    changed = true;
                }
                continue;
            }

            if (!target.contains(path)) {
                target.set(path, defaultValue);
                changed = true;
            }
        }

        return changed;
    }
}
