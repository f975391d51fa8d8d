// Stand-in for the Paper server API (no registry serves it): only what is called.
package org.bukkit.command;

import java.util.List;

public abstract class Command {
    private final String usage;

    protected Command(String usage) {
        this.usage = usage == null ? "" : usage;
    }

    public String getUsage() {
        return usage;
    }

    public abstract boolean execute(CommandSender sender, String label, String[] args);

    /** Null means "no completer": the server then offers online player names. */
    public abstract List<String> tabComplete(CommandSender sender, String alias, String[] args);
}
