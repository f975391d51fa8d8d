// Stand-in for the WorldGuard plugin (no registry serves it): only what VGraves calls, doing the real work.
package com.sk89q.worldguard.bukkit;

import com.sk89q.worldedit.bukkit.BukkitAdapter;
import com.sk89q.worldguard.LocalPlayer;
import com.sk89q.worldguard.WorldGuard;
import com.sk89q.worldguard.protection.flags.Flag;
import com.sk89q.worldguard.protection.flags.StateFlag;
import com.sk89q.worldguard.protection.regions.RegionContainer;

import java.util.Locale;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The plugin "WorldGuard": {@code rg define <name> <x1> <y1> <z1> <x2> <y2> <z2>} (main world) and
 * {@code rg flag <name> keep-inventory allow|deny}; a player dying where keep-inventory is allow keeps
 * inventory and experience.
 */
public class WorldGuardPlugin extends JavaPlugin implements CommandExecutor, Listener {

    private static WorldGuardPlugin instance;

    public static WorldGuardPlugin inst() {
        return instance;
    }

    @Override
    public void onEnable() {
        instance = this;
        getCommand("rg").setExecutor(this);
        getServer().getPluginManager().registerEvents(this, this);
    }

    @EventHandler
    public void onDeath(PlayerDeathEvent event) {
        Player player = event.getEntity();
        Flag<?> flag = WorldGuard.getInstance().getFlagRegistry().get("keep-inventory");
        if (WorldGuard.getInstance().getPlatform().getRegionContainer().createQuery()
                .getApplicableRegions(BukkitAdapter.adapt(player.getLocation())).queryValue(wrapPlayer(player), flag) == StateFlag.State.ALLOW) {
            event.setKeepInventory(true);
            event.setKeepLevel(true);
            event.getDrops().clear();
            event.setDroppedExp(0);
        }
    }

    /**
     * Returns an empty LocalPlayer and ignores the player, unlike WorldGuard, whose wrapPlayer
     * gives a LocalPlayer backed by that player. Membership therefore plays no part in the flag
     * query here.
     */
    public LocalPlayer wrapPlayer(Player player) {
        return new LocalPlayer() {
        };
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        RegionContainer regions = WorldGuard.getInstance().getPlatform().getRegionContainer();
        // Regions are defined from six typed coordinates in one world, unlike WorldGuard's rg
        // define, which takes the sender's WorldEdit selection.
        if (args.length == 8 && args[0].equalsIgnoreCase("define")) {
            int[] c = new int[6];
            try {
                for (int i = 0; i < 6; i++) c[i] = Integer.parseInt(args[i + 2]);
            } catch (NumberFormatException e) {
                sender.sendMessage("Coordinates must be whole numbers.");
                return true;
            }
            regions.define(args[1], c[0], c[1], c[2], c[3], c[4], c[5]);
            sender.sendMessage("Region " + args[1] + " defined in " + RegionContainer.MAIN_WORLD + ".");
            return true;
        }
        if (args.length == 4 && args[0].equalsIgnoreCase("flag")) {
            Flag<?> flag = WorldGuard.getInstance().getFlagRegistry().get(args[2]);
            if (flag == null) {
                sender.sendMessage("Unknown flag " + args[2] + " (only keep-inventory).");
                return true;
            }
            StateFlag.State state;
            try {
                state = StateFlag.State.valueOf(args[3].toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException e) {
                sender.sendMessage("Flag value must be allow or deny.");
                return true;
            }
            sender.sendMessage(regions.setFlag(args[1], flag, state)
                    ? "Region " + args[1] + ": " + flag.getName() + " = " + state.name().toLowerCase(Locale.ROOT) + "."
                    : "Unknown region " + args[1] + ".");
            return true;
        }
        return false;
    }
}
