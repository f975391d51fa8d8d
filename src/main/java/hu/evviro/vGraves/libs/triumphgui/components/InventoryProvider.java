/*
 * Declares two single-method factory interfaces that let a caller decide how a GUI inventory is
 * created. One builds it from a title, a holder and an inventory type; the other builds it from a
 * title, a holder and a row count.
 */
package hu.evviro.vGraves.libs.triumphgui.components;

import net.kyori.adventure.text.Component;

import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.jetbrains.annotations.NotNull;

@SuppressWarnings("unused")
public final class InventoryProvider {

    @FunctionalInterface
    public interface Typed {

        @NotNull
        Inventory getInventory(@NotNull Component title, @NotNull InventoryHolder holder,
                @NotNull InventoryType inventoryType);
    }

    @FunctionalInterface
    public interface Chest {

        /**
         * The row count is passed through as given; nothing here checks its range.
         */
        @NotNull
        Inventory getInventory(@NotNull Component title, @NotNull InventoryHolder holder, int rows);
    }
}
