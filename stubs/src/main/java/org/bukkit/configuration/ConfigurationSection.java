// Stand-in for the Paper server API (no registry serves it): configuration on SnakeYAML, only what VGraves calls.
package org.bukkit.configuration;

import java.util.List;
import java.util.Set;

/** A tree of values addressed by dotted paths; empty path segments stay on the same section. */
public interface ConfigurationSection {
    Set<String> getKeys(boolean deep);
    String getCurrentPath();
    boolean contains(String path);
    boolean isConfigurationSection(String path);
    boolean isList(String path);
    Object get(String path);
    Object get(String path, Object def);
    void set(String path, Object value);
    ConfigurationSection createSection(String path);
    ConfigurationSection getConfigurationSection(String path);
    String getString(String path);
    String getString(String path, String def);
    int getInt(String path);
    int getInt(String path, int def);
    long getLong(String path, long def);
    double getDouble(String path, double def);
    boolean getBoolean(String path);
    boolean getBoolean(String path, boolean def);
    List<?> getList(String path, List<?> def);
    List<String> getStringList(String path);
    List<Integer> getIntegerList(String path);
}
