/*
 * Contract for writing a display name and lore, given as Adventure components, onto an item's
 * meta. Lore is supplied either as a finished list or through a consumer that edits a list whose
 * entries may be null.
 */
package hu.evviro.vGraves.libs.triumphgui.builder.item;

import java.util.List;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;

import org.bukkit.inventory.meta.ItemMeta;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface NameLoreHandler {

    void name(@NotNull ItemMeta meta, @NotNull Component name);

    void lore(@NotNull ItemMeta meta, @NotNull List<Component> lore);

    void lore(@NotNull ItemMeta meta, @NotNull Consumer<List<@Nullable Component>> lore);
}
