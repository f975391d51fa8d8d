package hu.evviro.vGraves.commands;

import hu.evviro.vGraves.VGraves;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * /vgraves: opens the sender's own grave menu.
 */
public class VGravesCommand implements CommandExecutor {

    private final VGraves plugin;

    public VGravesCommand(VGraves plugin) {
        this.plugin = plugin;
    }

    /**
     * Any arguments are ignored.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The menu needs an inventory view, so the console only gets a message.
        if (!(sender instanceof Player player)) {
            sender.sendMessage(plugin.getLang().translateMessage("commands.only_players"));
            return true;
        }
        // Read at call time, so a reload's new GUI service is used.
        plugin.getGraveGuiService().openMainMenu(player);
        // Always true, so Bukkit never prints the usage text.
        return true;
    }
}
