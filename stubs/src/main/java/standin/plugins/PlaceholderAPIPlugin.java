// Stand-in for the PlaceholderAPI plugin (no registry serves it): only what VGraves calls, doing the real work.
package standin.plugins;

import java.util.Arrays;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The plugin "PlaceholderAPI" (its registry is {@link PlaceholderAPI}): {@code papi parse <player> <text...>}
 * sends the text with placeholders replaced for that player, online or not; {@code --null} parses for no player.
 */
public class PlaceholderAPIPlugin extends JavaPlugin implements CommandExecutor {

    @Override
    public void onEnable() {
        getCommand("papi").setExecutor(this);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length < 3 || !args[0].equalsIgnoreCase("parse")) return false;
        // "me" is looked up as a player name here, not taken as the sender as in PlaceholderAPI.
        OfflinePlayer player = Bukkit.getPlayer(args[1]);
        if (player == null && !args[1].equals("--null")) player = Bukkit.getOfflinePlayer(args[1]);
        sender.sendMessage(PlaceholderAPI.setPlaceholders(player, String.join(" ", Arrays.copyOfRange(args, 2, args.length))));
        return true;
    }
}
