package hu.evviro.vGraves.libs.triumphgui.components;

/**
 * Represents the type of scrolling.
 */
public enum ScrollType {

    /**
     * The horizontal type of scrolling.
     */
    HORIZONTAL,
    /**
     * The vertical type of scrolling, this is also the default.
     */
    VERTICAL;
}
