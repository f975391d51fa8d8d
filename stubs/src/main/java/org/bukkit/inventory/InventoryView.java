// Stand-in for the Paper server API (no registry serves it): only what is called.
package org.bukkit.inventory;

/** What a player has open: a top inventory above their own. Raw slots count the top first. */
public abstract class InventoryView {
    public abstract Inventory getTopInventory();

    public abstract Inventory getBottomInventory();

    public abstract String getTitle();

    public Inventory getInventory(int rawSlot) {
        // Raw slot -999 (outside the window) gives the top inventory here, while Bukkit gives
        // null.
        return rawSlot < getTopInventory().getSize() ? getTopInventory() : getBottomInventory();
    }

    /** Below the top inventory come the player's storage rows (slots 9-35), then the hotbar (0-8). */
    public int convertSlot(int rawSlot) {
        int slot = rawSlot - getTopInventory().getSize();
        return slot < 0 ? rawSlot : slot < 27 ? slot + 9 : slot - 27;
    }
}
