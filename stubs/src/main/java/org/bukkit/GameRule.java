// Stand-in for the Paper server API (no registry serves it): only what is called.
package org.bukkit;

public final class GameRule<T> {
    public static final GameRule<Boolean> KEEP_INVENTORY = new GameRule<>("keepInventory", Boolean.class);

    private final String name;
    private final Class<T> type;

    private GameRule(String name, Class<T> type) {
        this.name = name;
        this.type = type;
    }

    public Class<T> getType() {
        return type;
    }

    public static GameRule<?> getByName(String name) {
        // Only keepInventory resolves here, unlike Bukkit.
        return KEEP_INVENTORY.name.equals(name) ? KEEP_INVENTORY : null;
    }
}
