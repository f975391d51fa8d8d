/*
 * Handles /vgravesadmin and its tab completion. onCommand checks vgraves.admin first and then
 * dispatches on the lowercased first argument. Reload goes to the plugin, graves opens the admin
 * menu for any player name, and giveticket builds ticket items for an online player. Numbers are
 * parsed by parsePositive. Every reply is a lang key, filled in by plain string replacement of
 * placeholders such as {player} and {value}.
 */
package hu.evviro.vGraves.commands;

import hu.evviro.vGraves.VGraves;
import hu.evviro.vGraves.model.TicketCreator;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * /vgravesadmin reload | graves &lt;player&gt; | giveticket &lt;player&gt; &lt;value&gt; [amount].
 * The lang manager and GUI service are read on every use, so the command follows a reload.
 */
public class VGravesAdminCommand implements CommandExecutor, TabCompleter {

    /**
     * These are offered by tab completion in this order, and they must match the case labels in
     * onCommand.
     */
    private static final List<String> SUBCOMMANDS = List.of("reload", "graves", "giveticket");

    private final VGraves plugin;

    public VGravesAdminCommand(VGraves plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The permission is checked before any argument is read, so a sender without it sees only
        // no_permission, even for a malformed command.
        if (!sender.hasPermission("vgraves.admin")) {
            sender.sendMessage(message("commands.admin.no_permission"));
            return true;
        }
        // No arguments becomes the empty string, which falls through to default and shows usage.
        // Lowercasing with the ROOT locale makes "RELOAD" match and avoids locale-specific case
        // rules.
        String subcommand = args.length == 0 ? "" : args[0].toLowerCase(Locale.ROOT);
        switch (subcommand) {
            case "reload" -> {
                plugin.reloadAllConfigs();
                // Read after the reload, so the message comes from the new lang file.
                sender.sendMessage(message("commands.admin.reloaded"));
            }
            case "graves" -> openGraves(sender, args);
            case "giveticket" -> giveTicket(sender, args);
            default -> sender.sendMessage(message("commands.admin.usage"));
        }
        // This always returns true, so Bukkit never prints the plugin.yml usage; every error reply
        // is sent here instead.
        return true;
    }

    /**
     * The target may be offline or unknown; graves are looked up by the UUID the server gives
     * for that name.
     */
    private void openGraves(CommandSender sender, String[] args) {
        if (!(sender instanceof Player admin)) {
            sender.sendMessage(message("commands.only_players"));
            return;
        }
        if (args.length != 2) {
            sender.sendMessage(message("commands.admin.usage"));
            return;
        }
        plugin.getGraveGuiService().openAdminMainMenu(admin, Bukkit.getOfflinePlayer(args[1]));
    }

    private void giveTicket(CommandSender sender, String[] args) {
        if (args.length != 3 && args.length != 4) {
            sender.sendMessage(message("commands.admin.usage"));
            return;
        }
        // The player must be online, because the tickets go into their inventory.
        Player target = Bukkit.getPlayerExact(args[1]);
        if (target == null) {
            sender.sendMessage(message("commands.admin.target_not_online").replace("{player}", args[1]));
            return;
        }
        // Zero or less is refused too: TicketUsage treats such a ticket as invalid.
        Integer value = parsePositive(args[2]);
        // When the fourth argument is absent, one ticket item is given.
        Integer amount = args.length == 4 ? parsePositive(args[3]) : Integer.valueOf(1);
        // When both numbers are bad, the value is the one reported. For example, "giveticket Ada x
        // 0" reports x.
        if (value == null || amount == null) {
            sender.sendMessage(message("commands.admin.invalid_number")
                    .replace("{value}", value == null ? args[2] : args[3]));
            return;
        }

        ItemStack ticket = new TicketCreator().getTicketItem(value, amount);
        // What does not fit is dropped at the target's feet.
        for (ItemStack leftover : target.getInventory().addItem(ticket).values()) {
            target.getWorld().dropItemNaturally(target.getLocation(), leftover);
        }
        sender.sendMessage(message("commands.admin.ticket_given")
                .replace("{player}", target.getName())
                .replace("{value}", String.valueOf(value))
                .replace("{amount}", String.valueOf(amount)));
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (!sender.hasPermission("vgraves.admin")) {
            return List.of();
        }
        // The first argument is completed from the subcommands by case-insensitive prefix. For
        // example, "R" gives [reload], and an empty argument gives all three.
        if (args.length == 1) {
            return startingWith(SUBCOMMANDS, args[0]);
        }
        String subcommand = args[0].toLowerCase(Locale.ROOT);
        // Only online names are offered, and only as the second argument of graves or giveticket.
        // graves still accepts an offline name that is typed out.
        if (args.length == 2 && (subcommand.equals("graves") || subcommand.equals("giveticket"))) {
            List<String> names = new ArrayList<>();
            for (Player player : Bukkit.getOnlinePlayers()) {
                names.add(player.getName());
            }
            return startingWith(names, args[1]);
        }
        return List.of();
    }

    /**
     * Matching ignores case but returns each option in its original spelling and order. An empty
     * typed prefix matches every option.
     */
    private List<String> startingWith(List<String> options, String typed) {
        String prefix = typed.toLowerCase(Locale.ROOT);
        List<String> matches = new ArrayList<>();
        for (String option : options) {
            if (option.toLowerCase(Locale.ROOT).startsWith(prefix)) {
                matches.add(option);
            }
        }
        return matches;
    }

    private Integer parsePositive(String text) {
        try {
            int number = Integer.parseInt(text);
            // Zero and negatives become null, just like text that is not a number or overflows
            // int. For example, "0" gives null and "3" gives 3, so the caller treats both failures
            // the same way.
            return number > 0 ? number : null;
        } catch (NumberFormatException exception) {
            return null;
        }
    }

    private String message(String key) {
        return plugin.getLang().translateMessage(key);
    }
}
