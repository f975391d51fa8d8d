// Stand-in for an economy plugin (no registry serves one): only what VGraves's default config calls, doing the real work.
package standin.plugins;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The plugin "Economy": a balance per player UUID, kept in balances.yml of its data folder between runs;
 * {@code eco give|take <player> <amount>}; the placeholder {@code %vault_eco_balance%} when PlaceholderAPI
 * is enabled.
 */
public class EconomyPlugin extends JavaPlugin implements CommandExecutor {

    private final Map<UUID, Double> balances = new ConcurrentHashMap<>();

    @Override
    public void onEnable() {
        YamlConfiguration saved = YamlConfiguration.loadConfiguration(balancesFile());
        for (String key : saved.getKeys(false)) balances.put(UUID.fromString(key), saved.getDouble(key, 0));
        getCommand("eco").setExecutor(this);
        if (Bukkit.getPluginManager().isPluginEnabled("PlaceholderAPI")) {
            new PlaceholderExpansion() {
                @Override
                public String getIdentifier() {
                    return "vault";
                }

                @Override
                public String getAuthor() {
                    return "stand-in";
                }

                @Override
                public String getVersion() {
                    return "1.0.0";
                }

                @Override
                public String onRequest(OfflinePlayer player, String params) {
                    if (player == null || !params.equalsIgnoreCase("eco_balance")) return null;
                    return format(balances.getOrDefault(player.getUniqueId(), 0.0));
                }
            }.register();
        }
    }

    @Override
    public void onDisable() {
        File file = balancesFile();
        YamlConfiguration saved = YamlConfiguration.loadConfiguration(file);
        balances.forEach((id, balance) -> saved.set(id.toString(), balance));
        try {
            saved.save(file);
        } catch (IOException e) {
            getLogger().warning("Could not save balances: " + e.getMessage());
        }
    }

    private File balancesFile() {
        return new File(getDataFolder(), "balances.yml");
    }

    /** A plain decimal, never in scientific notation: 100.0 gives "100", 12.5 gives "12.5". */
    static String format(double amount) {
        return BigDecimal.valueOf(amount).stripTrailingZeros().toPlainString();
    }

    private static double parsePositive(String text) {
        try {
            double amount = Double.parseDouble(text);
            return amount > 0 && !Double.isInfinite(amount) ? amount : Double.NaN;
        } catch (NumberFormatException e) {
            return Double.NaN;
        }
    }

    /**
     * The player is an online one, or an offline one that already has a balance; anyone else is unknown.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length != 3) return false;
        boolean give = args[0].equalsIgnoreCase("give");
        if (!give && !args[0].equalsIgnoreCase("take")) return false;
        OfflinePlayer player = Bukkit.getPlayer(args[1]);
        if (player == null) {
            player = Bukkit.getOfflinePlayer(args[1]);
            if (!balances.containsKey(player.getUniqueId())) {
                sender.sendMessage("Unknown player " + args[1] + ".");
                return true;
            }
        }
        double amount = parsePositive(args[2]);
        if (Double.isNaN(amount)) {
            sender.sendMessage("The amount must be a positive number: " + args[2]);
            return true;
        }
        double balance = balances.getOrDefault(player.getUniqueId(), 0.0);
        if (!give && balance < amount) {
            sender.sendMessage(player.getName() + " has only " + format(balance) + ", cannot take " + format(amount) + ".");
            return true;
        }
        balance = give ? balance + amount : balance - amount;
        balances.put(player.getUniqueId(), balance);
        sender.sendMessage((give ? "Gave " + format(amount) + " to " : "Took " + format(amount) + " from ")
                + player.getName() + "; balance " + format(balance) + ".");
        return true;
    }
}
