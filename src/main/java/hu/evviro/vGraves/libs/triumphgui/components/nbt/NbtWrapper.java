package hu.evviro.vGraves.libs.triumphgui.components.nbt;

import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Wrapper for different NBT API libraries.
 */
@SuppressWarnings("unused")
public interface NbtWrapper {

    /**
     * Set a string in the NBT of a given item.
     *
     * @param item  The item to set the NBT of.
     * @param key   The key of the NBT.
     * @param value The value of the NBT.
     *
     * @return The item with the modified NBT.
     */
    ItemStack setString(@NotNull ItemStack item, String key, String value);

    /**
     * Removes an NBT key from a given item.
     *
     * @param item The item to be modified.
     * @param key  The key to be removed.
     *
     * @return The modified item.
     */
    ItemStack removeTag(@NotNull ItemStack item, String key);

    /**
     * Set a boolean in the NBT of a given item.
     *
     * @param item  The item to set the NBT of.
     * @param key   The key of the NBT.
     * @param value The value of the NBT.
     *
     * @return The item with the modified NBT.
     */
    ItemStack setBoolean(@NotNull ItemStack item, String key, boolean value);

    /**
     * Get a string from the NBT of a given item.
     *
     * @param item The item to get the NBT from.
     * @param key  The key of the NBT.
     *
     * @return The value of the NBT, null if no value is found.
     */
    @Nullable
    String getString(@NotNull ItemStack item, String key);
}
