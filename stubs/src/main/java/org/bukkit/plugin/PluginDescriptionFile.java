// Stand-in for the Paper server API (no registry serves it): only what is called.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/** A plugin.yml: name, main, version, depend, softdepend and commands (description, usage, aliases). */
public final class PluginDescriptionFile {
    private final String name;
    private final String main;
    private final String version;
    private final List<String> depend;
    private final List<String> softDepend;
    private final Map<String, Map<String, Object>> commands = new LinkedHashMap<>();

    @SuppressWarnings("unchecked")
    public PluginDescriptionFile(InputStream stream) {
        Map<String, Object> map = new Yaml(new SafeConstructor(new LoaderOptions())).load(stream);
        // Bukkit throws InvalidDescriptionException here instead, and also rejects names with
        // characters outside letters, digits, spaces, underscores, dots and hyphens.
        if (map == null || map.get("name") == null || map.get("main") == null) {
            throw new IllegalArgumentException("plugin.yml needs a name and a main class");
        }
        name = map.get("name").toString();
        main = map.get("main").toString();
        // A missing version gives an empty string in this stub, where Bukkit rejects the
        // plugin.yml.
        version = String.valueOf(map.getOrDefault("version", ""));
        depend = map.get("depend") instanceof List<?> list ? list.stream().map(String::valueOf).toList() : List.of();
        softDepend = map.get("softdepend") instanceof List<?> list ? list.stream().map(String::valueOf).toList() : List.of();
        if (map.get("commands") instanceof Map<?, ?> declared) {
            declared.forEach((key, value) -> commands.put(String.valueOf(key),
                    value instanceof Map<?, ?> m ? (Map<String, Object>) m : Map.of()));
        }
    }

    public String getName() {
        return name;
    }

    public String getMain() {
        return main;
    }

    public String getVersion() {
        return version;
    }

    public List<String> getDepend() {
        return depend;
    }

    public List<String> getSoftDepend() {
        return softDepend;
    }

    public Map<String, Map<String, Object>> getCommands() {
        return commands;
    }
}
