package hu.evviro.vGraves.libs.triumphgui.builder.gui;

import hu.evviro.vGraves.libs.triumphgui.guis.PaginatedGui;

import java.util.function.Consumer;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;

/**
 * Builder to construct {@link PaginatedGui}s.
 *
 */
public class PaginatedBuilder extends BaseChestGuiBuilder<PaginatedGui, PaginatedBuilder> {

    /**
     * Stays 0 unless pageSize is called, and is passed unchanged to PaginatedGui.
     */
    private int pageSize = 0;

    /**
     * Configures what a page is limited to using the specified
     * {@code size} {@link Integer} as constraint.
     *
     * @param size the size to limit each page by
     * @return the builder instance for chaining purposes
     */
    @Contract("_ -> this")
    public @NotNull PaginatedBuilder pageSize(int size) {
        // No range check is made here, so the value is taken as given.
        pageSize = size;
        return this;
    }

    @Contract(" -> new")
    @Override
    public @NotNull PaginatedGui create() {
        PaginatedGui gui = new PaginatedGui(createContainer(), pageSize, getModifiers());

        Consumer<PaginatedGui> consumer = getConsumer();
        // The optional consumer runs after construction, before the gui is returned.
        if (consumer != null) consumer.accept(gui);

        return gui;
    }

}
