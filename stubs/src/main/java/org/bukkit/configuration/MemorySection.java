// Stand-in for the Paper server API (no registry serves it): configuration on SnakeYAML, only what VGraves calls.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Values in insertion order; the no-default getters fall back to the root's defaults. */
public class MemorySection implements ConfigurationSection {
    private final Map<String, Object> map = new LinkedHashMap<>();
    private final MemorySection parent;
    private final String path;

    protected MemorySection(MemorySection parent, String name) {
        this.parent = parent;
        this.path = parent == null || parent.path.isEmpty() ? name : parent.path + "." + name;
    }

    private static List<String> split(String path) {
        List<String> keys = new ArrayList<>();
        for (String key : path.split("\\.")) {
            if (!key.isEmpty()) {
                keys.add(key);
            }
        }
        return keys;
    }

    private static boolean isScalar(Object value) {
        return value != null && !(value instanceof ConfigurationSection || value instanceof Collection || value instanceof Map);
    }

    /** The defaults' value at this section's path + path, or null. */
    private Object defaultAt(String path) {
        MemorySection root = this;
        while (root.parent != null) {
            root = root.parent;
        }
        Configuration defaults = root instanceof Configuration config ? config.getDefaults() : null;
        return defaults == null ? null : defaults.get(this.path + "." + path);
    }

    /** Walks to the section holding the last key, creating (or replacing scalars with) sections when create is set. */
    private MemorySection holder(List<String> keys, boolean create) {
        MemorySection section = this;
        for (String key : keys.subList(0, keys.size() - 1)) {
            Object next = section.map.get(key);
            if (!(next instanceof MemorySection)) {
                if (!create) {
                    return null;
                }
                next = new MemorySection(section, key);
                section.map.put(key, next);
            }
            section = (MemorySection) next;
        }
        return section;
    }

    @Override
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        map.forEach((key, value) -> {
            keys.add(key);
            if (deep && value instanceof MemorySection section) {
                section.getKeys(true).forEach(sub -> keys.add(key + "." + sub));
            }
        });
        return keys;
    }

    @Override
    public String getCurrentPath() {
        return path;
    }

    @Override
    public boolean contains(String path) {
        return get(path) != null;
    }

    @Override
    public boolean isConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection;
    }

    @Override
    public boolean isList(String path) {
        return get(path) instanceof List;
    }

    @Override
    public Object get(String path) {
        return get(path, defaultAt(path));
    }

    @Override
    public Object get(String path, Object def) {
        List<String> keys = split(path);
        if (keys.isEmpty()) {
            return this;
        }
        MemorySection section = holder(keys, false);
        Object value = section == null ? null : section.map.get(keys.get(keys.size() - 1));
        return value == null ? def : value;
    }

    @Override
    public void set(String path, Object value) {
        List<String> keys = split(path);
        if (keys.isEmpty()) {
            return;
        }
        MemorySection section = holder(keys, value != null);
        if (section == null) {
            return;
        }
        String last = keys.get(keys.size() - 1);
        if (value == null) {
            section.map.remove(last);
        } else {
            section.map.put(last, value);
        }
    }

    @Override
    public ConfigurationSection createSection(String path) {
        List<String> keys = split(path);
        if (keys.isEmpty()) {
            return this;
        }
        MemorySection section = holder(keys, true);
        String last = keys.get(keys.size() - 1);
        MemorySection created = new MemorySection(section, last);
        section.map.put(last, created);
        return created;
    }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        Object value = get(path, null);
        if (value == null) {
            // Bukkit answers a section held only by the defaults by creating an empty one here
            // with createSection; this stub returns the defaults' own section, so writes to it
            // change the defaults.
            value = defaultAt(path);
        }
        return value instanceof ConfigurationSection section ? section : null;
    }

    @Override
    public String getString(String path) {
        Object def = defaultAt(path);
        return getString(path, isScalar(def) ? def.toString() : null);
    }

    @Override
    public String getString(String path, String def) {
        Object value = get(path, null);
        // Bukkit's getString returns toString of any non-null value, lists and sections included;
        // here those give def.
        return isScalar(value) ? value.toString() : def;
    }

    @Override
    public int getInt(String path) {
        return getInt(path, defaultAt(path) instanceof Number number ? number.intValue() : 0);
    }

    @Override
    public int getInt(String path, int def) {
        return get(path, null) instanceof Number number ? number.intValue() : def;
    }

    @Override
    public long getLong(String path, long def) {
        return get(path, null) instanceof Number number ? number.longValue() : def;
    }

    @Override
    public double getDouble(String path, double def) {
        return get(path, null) instanceof Number number ? number.doubleValue() : def;
    }

    @Override
    public boolean getBoolean(String path) {
        return getBoolean(path, defaultAt(path) instanceof Boolean bool && bool);
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        return get(path, null) instanceof Boolean bool ? bool : def;
    }

    @Override
    public List<?> getList(String path, List<?> def) {
        return get(path, null) instanceof List<?> list ? list : def;
    }

    @Override
    public List<String> getStringList(String path) {
        List<String> result = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            for (Object value : list) {
                if (isScalar(value)) {
                    // Bukkit keeps only strings and primitive wrappers; this also keeps any other
                    // non-container object as its String.valueOf text.
                    result.add(String.valueOf(value));
                }
            }
        }
        return result;
    }

    @Override
    public List<Integer> getIntegerList(String path) {
        List<Integer> result = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            for (Object value : list) {
                if (value instanceof Number number) {
                    result.add(number.intValue());
                } else if (value instanceof String text) {
                    try {
                        // The trim lets " 7" parse here, which Bukkit's untrimmed Integer.valueOf
                        // skips; Bukkit also turns Character entries into their code, which this
                        // drops.
                        result.add(Integer.valueOf(text.trim()));
                    } catch (NumberFormatException ignored) {
                        // Non-numeric entries are skipped.
                    }
                }
            }
        }
        return result;
    }
}
