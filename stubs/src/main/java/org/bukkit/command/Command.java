// Stand-in for the Paper server API (no registry serves it): only what is called.
package org.bukkit.command;

import java.util.List;

public abstract class Command {
    private final String name;
    private final String usage;
    private final List<String> aliases;

    protected Command(String name, String usage, List<String> aliases) {
        this.name = name;
        this.usage = usage == null ? "" : usage;
        this.aliases = List.copyOf(aliases);
    }

    public String getName() {
        return name;
    }

    public String getUsage() {
        return usage;
    }

    public List<String> getAliases() {
        return aliases;
    }

    public abstract boolean execute(CommandSender sender, String label, String[] args);

    /** Null means "no completer": the server then offers online player names. */
    public abstract List<String> tabComplete(CommandSender sender, String alias, String[] args);
}
