package hu.evviro.vGraves.libs.triumphgui.components;

import org.bukkit.event.Event;

/**
 * Represents an action that can be performed on an event.
 *
 * @param <T> the type of activation this is valid for
 */
@FunctionalInterface
public interface GuiAction<T extends Event> {

    /**
     * Executes this action for the given activation {@link T}.
     *
     * @param event the activation this is being executed for.
     */
    void execute(T event);
}
