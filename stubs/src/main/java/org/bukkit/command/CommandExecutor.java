// Stand-in for the Paper server API (no registry serves it): only what is called.
package org.bukkit.command;

public interface CommandExecutor {
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
