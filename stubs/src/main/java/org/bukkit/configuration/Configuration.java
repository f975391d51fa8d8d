// Stand-in for the Paper server API (no registry serves it): configuration on SnakeYAML, only what VGraves calls.
package org.bukkit.configuration;

/** A root section whose defaults answer for paths it does not hold. */
public interface Configuration extends ConfigurationSection {
    void setDefaults(Configuration defaults);
    Configuration getDefaults();
}
