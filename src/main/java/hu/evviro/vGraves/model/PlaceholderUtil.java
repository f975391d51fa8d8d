/*
 * Fills a message template with one grave's details and its owner's ticket and purchase counters.
 * When PlaceholderAPI is enabled, the filled text then goes through it, and finally '&' colour
 * codes become '§'. Player data is loaded and both limits are read from config on every call.
 */
package hu.evviro.vGraves.model;

import hu.evviro.vGraves.VGraves;
import hu.evviro.vGraves.data.Grave;
import hu.evviro.vGraves.data.GraveManager;
import hu.evviro.vGraves.data.PlayerData;

import java.time.format.DateTimeFormatter;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public class PlaceholderUtil {

    public static String apply(String text, Player player, Grave grave, VGraves plugin) {
        // A null template gives an empty string; player and grave are used without checks and must
        // not be null.
        if (text == null) return "";

        GraveManager graveManager = plugin.getGraveManager();
        PlayerData pd = graveManager.loadPlayerData(player.getUniqueId());
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

        // The int casts truncate toward zero, so 10.9, 64.0, -3.7 shows as "10, 64, -3".
        String location = (int)grave.getX() + ", " + (int)grave.getY() + ", " + (int)grave.getZ();

        int tickets = pd.getTickets();
        int maxTicket = plugin.getConfig().getInt("limitation.maximum_ticket_usage", -1);
        String ticketMessage;
        // A negative limit, including the -1 default for a missing key, means unlimited and is
        // shown as the translated "infinite-use" text, or "∞" if that translation returns null.
        if (maxTicket < 0) {
            ticketMessage = plugin.getLang().translateMessage("infinite-use");
            if (ticketMessage == null) ticketMessage = "∞";
        } else {
            ticketMessage = String.valueOf(maxTicket);
        }

        int maxPurchase = plugin.getConfig().getInt("limitation.maximum_buy_usage", -1);
        String purchaseMessage;
        if (maxPurchase < 0) {
            purchaseMessage = plugin.getLang().translateMessage("infinite-use");
            if (purchaseMessage == null) purchaseMessage = "∞";
        } else {
            purchaseMessage = String.valueOf(maxPurchase);
        }

        // A price below zero shows the "price_unavailable" text instead of a number.
        text = text
                .replace("{id}", grave.getId())
                .replace("{created}", grave.getCreatedAt().format(formatter))
                .replace("{expires}", grave.getExpiresAt().format(formatter))
                .replace("{xp}", String.valueOf(grave.getXp()))
                .replace("{death-location}", location)
                .replace("{price}", grave.getPrice() < 0 ? plugin.getLang().get("price_unavailable") : String.valueOf(grave.getPrice()))
                .replace("{currency}", plugin.getCurrencyHandler().getCurrencyName())
                .replace("{tickets}", String.valueOf(tickets))
                .replace("{ticket-limit-max}", ticketMessage)
                .replace("{ticket-limit-used}", String.valueOf(pd.getTicketUsage()))
                .replace("{purchase-limit-max}", purchaseMessage)
                .replace("{purchase-limit-used}", String.valueOf(pd.getBuyUsage()));

        // Runs after the built-in tokens, so external placeholders are resolved in the already
        // filled text.
        if (Bukkit.getPluginManager().isPluginEnabled("PlaceholderAPI")) {
            text = PlaceholderAPI.setPlaceholders(player, text);
        }


        // Every '&' is replaced, including any inside substituted values or PlaceholderAPI output.
        return text.replace('&', '§');
    }
}
