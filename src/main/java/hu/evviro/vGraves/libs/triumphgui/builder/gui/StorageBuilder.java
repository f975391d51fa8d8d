/*
 * Builds a StorageGui from the container and modifiers configured on the shared chest builder,
 * then hands it to the optional consumer for further setup before returning it.
 */
package hu.evviro.vGraves.libs.triumphgui.builder.gui;

import hu.evviro.vGraves.libs.triumphgui.guis.StorageGui;

import java.util.function.Consumer;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;

/**
 * Builder class to construct {@link StorageGui}s
 *
 */
public final class StorageBuilder extends BaseChestGuiBuilder<StorageGui, StorageBuilder> {

    @Contract(" -> new")
    @Override
    public @NotNull StorageGui create() {
        StorageGui gui = new StorageGui(createContainer(), getModifiers());
        Consumer<StorageGui> consumer = getConsumer();

        // The consumer runs before the return, so its changes are already in place when the caller
        // gets the GUI.
        if (consumer != null) {
            consumer.accept(gui);
        }

        return gui;
    }

}
