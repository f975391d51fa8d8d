// Stand-in for the HeadDatabase plugin API (no registry serves it): it is never enabled here, so no head is known.
package me.arcaniax.hdb.api;

import org.bukkit.inventory.ItemStack;

public class HeadDatabaseAPI {

    public ItemStack getItemHead(String id) {
        // This stub always gives null, even for an id that HeadDatabase would know.
        return null;
    }
}
