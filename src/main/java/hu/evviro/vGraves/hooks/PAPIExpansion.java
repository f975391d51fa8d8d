/*
 * PlaceholderAPI expansion under the identifier "vgraves" that resolves %vgraves_<key>%
 * placeholders. Keys are matched ignoring case. Limits come from the plugin config, counts and
 * tickets from the grave manager, and usage counters from the loaded PlayerData. Unknown keys give
 * the empty string.
 */
package hu.evviro.vGraves.hooks;

import hu.evviro.vGraves.VGraves;
import hu.evviro.vGraves.data.PlayerData;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;
import org.jetbrains.annotations.NotNull;

public class PAPIExpansion extends PlaceholderExpansion {
    @NotNull
    @Override
    public String getAuthor() {
        return "ExampleAuthor";
    }

    @NotNull
    @Override
    public String getIdentifier() {
        return "vgraves";
    }

    @NotNull
    @Override
    public String getVersion() {
        return "1.0.0";
    }

    @Override
    public String onRequest(OfflinePlayer player, @NotNull String params) {
        // Player data is loaded on every request with a player, even for keys that never use it;
        // without a player, the keys that need one give the empty string of an unknown key.
        PlayerData pd = player == null ? null : VGraves.getInstance().getGraveManager().loadPlayerData(player.getUniqueId());

        if (params.equalsIgnoreCase("maxgraves")) {
            // The configured value is returned as text, or "5" when the setting is absent.
            return VGraves.getInstance().getConfig().getString("settings.max_saves", "5");
        }

        if (params.equalsIgnoreCase("mygraves") && player != null) {
            return String.valueOf(VGraves.getInstance().getGraveManager().getGraveCount(player.getUniqueId()));
        }

        if (params.equalsIgnoreCase("tickets") && player != null) {
            return String.valueOf(VGraves.getInstance().getGraveManager().getTickets(player.getUniqueId()));
        }

        if (params.equalsIgnoreCase("ticket_limit_used") && player != null) {
            // pd is non-null here, since it is loaded whenever a player is present.
            return String.valueOf(pd.getTicketUsage());
        }

        if (params.equalsIgnoreCase("purchase_limit_used") && player != null) {
            return String.valueOf(pd.getBuyUsage());
        }

        if (params.equalsIgnoreCase("ticket_limit_max")) {
            // A negative value, including the default -1 when the key is absent, means unlimited
            // and is shown as the "infinite-use" message. For example, 3 shows "3" and -1 shows
            // the translation, or ∞ if it is null.
            int maxTicket = VGraves.getInstance().getConfig().getInt("limitation.maximum_ticket_usage", -1);
            String ticketMessage;
            if (maxTicket < 0) {
                ticketMessage = VGraves.getInstance().getLang().translateMessage("infinite-use");
                if (ticketMessage == null) ticketMessage = "∞";
            } else {
                ticketMessage = String.valueOf(maxTicket);
            }
            return ticketMessage;
        }

        if (params.equalsIgnoreCase("purchase_limit_max")) {
            // Same rule as the ticket limit, applied to the purchase limit setting.
            int maxPurchase = VGraves.getInstance().getConfig().getInt("limitation.maximum_buy_usage", -1);
            String purchaseMessage;
            if (maxPurchase < 0) {
                purchaseMessage = VGraves.getInstance().getLang().translateMessage("infinite-use");
                if (purchaseMessage == null) purchaseMessage = "∞";
            } else {
                purchaseMessage = String.valueOf(maxPurchase);
            }
            return purchaseMessage;
        }

        return "";
    }
}
