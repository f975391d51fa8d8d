// Stand-in for the PlaceholderAPI plugin (no registry serves it): only what VGraves calls, doing the real work.
package me.clip.placeholderapi.expansion;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;

/**
 * An expansion answers the placeholders {@code %identifier_params%} for its identifier.
 */
public abstract class PlaceholderExpansion {

    public abstract String getIdentifier();

    public abstract String getAuthor();

    public abstract String getVersion();

    /** Answers one placeholder; null leaves it as written. */
    public String onRequest(OfflinePlayer player, String params) {
        return null;
    }

    /** Registers with PlaceholderAPI; false when that plugin is not enabled. */
    public boolean register() {
        return Bukkit.getPluginManager().isPluginEnabled("PlaceholderAPI") && PlaceholderAPI.registerExpansion(this);
    }
}
