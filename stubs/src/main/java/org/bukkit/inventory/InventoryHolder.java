// Stand-in for the Paper server API (no registry serves it): only what is called.
package org.bukkit.inventory;

public interface InventoryHolder {
    Inventory getInventory();
}
