// Stand-in for the Paper server API (no registry serves it): only what is called.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

/** Slots 0-35 storage (0-8 hotbar, 0 held), 36-39 boots, leggings, chestplate, helmet, 40 offhand. */
public interface PlayerInventory extends Inventory {
    ItemStack[] getStorageContents();

    /** Boots, leggings, chestplate, helmet. */
    ItemStack[] getArmorContents();

    ItemStack getItemInMainHand();

    ItemStack getItemInOffHand();

    void setItemInOffHand(ItemStack item);

    ItemStack getHelmet();

    void setHelmet(ItemStack item);

    ItemStack getChestplate();

    void setChestplate(ItemStack item);

    ItemStack getLeggings();

    void setLeggings(ItemStack item);

    ItemStack getBoots();

    void setBoots(ItemStack item);

    @Override
    HumanEntity getHolder();
}
