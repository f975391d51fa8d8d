package hu.evviro.vGraves.libs.triumphgui.components;

/**
 * Represents a page in a paginatedGui or scrollingGui.
 */
public final class GuiPage {
}
