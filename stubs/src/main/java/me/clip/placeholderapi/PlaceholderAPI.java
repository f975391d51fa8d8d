// Stand-in for the PlaceholderAPI plugin (no registry serves it): only what VGraves calls, doing the real work.
package me.clip.placeholderapi;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

/**
 * Holds the registered expansions by identifier and replaces {@code %identifier_params%} through them.
 */
public final class PlaceholderAPI {

    private static final Map<String, PlaceholderExpansion> EXPANSIONS = new ConcurrentHashMap<>();

    private PlaceholderAPI() {
    }

    /** Stand-in hook for {@link PlaceholderExpansion#register()}: a later expansion replaces one with the same identifier. */
    public static boolean registerExpansion(PlaceholderExpansion expansion) {
        String id = expansion.getIdentifier();
        if (id == null || id.isEmpty()) return false;
        EXPANSIONS.put(id.toLowerCase(Locale.ROOT), expansion);
        return true;
    }

    public static String setPlaceholders(Player player, String text) {
        return setPlaceholders((OfflinePlayer) player, text);
    }

    /**
     * Replaces every {@code %identifier_params%} whose expansion answers non-null; anything else stays as
     * written, and its closing '%' may open the next placeholder (so "100% of %vault_eco_balance%" works).
     */
    public static String setPlaceholders(OfflinePlayer player, String text) {
        if (text == null) return null;
        StringBuilder out = new StringBuilder();
        int i = text.indexOf('%');
        int from = 0;
        while (i >= 0) {
            int j = text.indexOf('%', i + 1);
            if (j < 0) break;
            String value = resolve(player, text.substring(i + 1, j));
            if (value != null) {
                out.append(text, from, i).append(value);
                from = j + 1;
                i = text.indexOf('%', from);
            } else {
                i = j;
            }
        }
        return out.append(text, from, text.length()).toString();
    }

    private static String resolve(OfflinePlayer player, String placeholder) {
        int underscore = placeholder.indexOf('_');
        if (underscore <= 0) return null;
        PlaceholderExpansion expansion = EXPANSIONS.get(placeholder.substring(0, underscore).toLowerCase(Locale.ROOT));
        return expansion == null ? null : expansion.onRequest(player, placeholder.substring(underscore + 1));
    }
}
