// Stand-in for the Paper server API (no registry serves it): only what is called.
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

public interface ItemFactory {
    /** A new empty meta; null for air. */
    ItemMeta getItemMeta(Material material);
}
