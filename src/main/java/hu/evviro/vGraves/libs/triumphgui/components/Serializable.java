package hu.evviro.vGraves.libs.triumphgui.components;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Represents a GUI that can be put onto a serialized string.
 */
public interface Serializable {

    /**
     * Encode this GUI into a serialized string.
     *
     * @return the list that represents this GUI.
     */
    List<String> encodeGui();

    /**
     * Decode this GUI from a serialized string.
     *
     * @param lines the lines of this GUI.
     */
    void decodeGui(@NotNull List<String> lines);
}
