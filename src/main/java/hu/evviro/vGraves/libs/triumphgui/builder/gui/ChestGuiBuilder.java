package hu.evviro.vGraves.libs.triumphgui.builder.gui;

import hu.evviro.vGraves.libs.triumphgui.components.GuiType;
import hu.evviro.vGraves.libs.triumphgui.guis.Gui;

import java.util.function.Consumer;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;

/**
 * Builder class to construct default {@link Gui} implementations.
 *
 */
public final class ChestGuiBuilder extends BaseChestGuiBuilder<Gui, ChestGuiBuilder> {

    /**
     * Creates a new {@link TypedGuiBuilder} of the specified type
     * which can be used to configure additional properties of the
     * specified gui.
     *
     * @param guiType the type to retrieve
     * @return {@link TypedGuiBuilder} which can be used to configure additional properties.
     */
    @Contract("_ -> new")
    public @NotNull TypedGuiBuilder type(@NotNull GuiType guiType) {
        // The new typed builder receives this builder together with the chosen type.
        return new TypedGuiBuilder(guiType, this);
    }

    @Contract(" -> new")
    @Override
    public @NotNull Gui create() {
        // The container and modifiers are read here, so every setting must be made before create
        // is called; each call builds a new Gui.
        Gui gui = new Gui(createContainer(), getModifiers());
        Consumer<Gui> consumer = getConsumer();
        // The consumer is optional and runs on the finished gui before it is returned.
        if (consumer != null) consumer.accept(gui);

        return gui;
    }

}
