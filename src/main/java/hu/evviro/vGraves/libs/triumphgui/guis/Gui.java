package hu.evviro.vGraves.libs.triumphgui.guis;

import hu.evviro.vGraves.libs.triumphgui.builder.gui.ChestGuiBuilder;
import hu.evviro.vGraves.libs.triumphgui.builder.gui.PaginatedBuilder;
import hu.evviro.vGraves.libs.triumphgui.builder.gui.ScrollingBuilder;
import hu.evviro.vGraves.libs.triumphgui.builder.gui.StorageBuilder;
import hu.evviro.vGraves.libs.triumphgui.builder.gui.TypedGuiBuilder;
import hu.evviro.vGraves.libs.triumphgui.components.GuiContainer;
import hu.evviro.vGraves.libs.triumphgui.components.GuiType;
import hu.evviro.vGraves.libs.triumphgui.components.InteractionModifier;
import hu.evviro.vGraves.libs.triumphgui.components.ScrollType;

import java.util.Set;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;

/**
 * Simple predefined implementation of a {@link BaseGui}.
 *
 * @see BaseGui
 */
public class Gui extends BaseGui {

    /**
     * Creates a gui.
     *
     * @param guiContainer          The container to render this Gui with.
     * @param interactionModifiers  The modifiers to use for this Gui.
     */
    public Gui(@NotNull GuiContainer guiContainer, @NotNull Set<InteractionModifier> interactionModifiers) {
        // BaseGui does the setup; this class only adds the static builder factories.
        super(guiContainer, interactionModifiers);
    }

    /**
     * Gets a gui builder for static {@link GuiType type}.
     *
     * @param type The {@link GuiType type} of inventory to open.
     *
     * @return The builder for a static gui.
     */
    @Contract("_ -> new")
    public static @NotNull TypedGuiBuilder gui(@NotNull GuiType type) {
        // Each call returns a fresh builder, so settings on one builder never reach another gui.
        return new TypedGuiBuilder(type);
    }

    /**
     * Gets a gui builder for a chest gui.
     *
     * @return The builder for a chest gui.
     */
    @Contract(" -> new")
    public static @NotNull ChestGuiBuilder gui() {
        // Chest builder with no type argument, because chest guis are sized by rows rather than by
        // GuiType.
        return new ChestGuiBuilder();
    }

    /**
     * Gets a gui builder for a storage gui.
     *
     * @return The builder for a storage gui.
     */
    @Contract(" -> new")
    public static @NotNull StorageBuilder storage() {
        // Fresh builder per call, like the other factories.
        return new StorageBuilder();
    }

    /**
     * Gets a gui builder for a paginated gui.
     *
     * @return The builder for a paginated gui.
     */
    @Contract(" -> new")
    public static @NotNull PaginatedBuilder paginated() {
        // Fresh paginated builder per call.
        return new PaginatedBuilder();
    }


    /**
     * Gets a gui builder for a scrolling gui using {@link ScrollType scroll}.
     *
     * @param scrollType The {@link ScrollType scroll type} of the scrolling gui.
     * @return The builder for a scrolling gui.
     * @see #scrolling()
     */
    @Contract("_ -> new")
    public static @NotNull ScrollingBuilder scrolling(@NotNull ScrollType scrollType) {
        // The scroll direction is fixed at construction of the builder.
        return new ScrollingBuilder(scrollType);
    }

    /**
     * Gets a gui builder for a scrolling gui with {@link ScrollType#VERTICAL} as {@link ScrollType scroll type}.
     *
     * @return The builder for a vertical scrolling gui.
     * @see #scrolling(ScrollType)
     */
    @Contract(" -> new")
    public static @NotNull ScrollingBuilder scrolling() {
        // Falls back to VERTICAL, the default named in ScrollType.
        return scrolling(ScrollType.VERTICAL);
    }
}
