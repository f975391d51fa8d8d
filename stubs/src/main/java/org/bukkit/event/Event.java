// Stand-in for the Paper server API (no registry serves it): only what is called.
package org.bukkit.event;

/** Every concrete event class has a static getHandlerList() returning the list getHandlers() returns. */
public abstract class Event {
    public abstract HandlerList getHandlers();

    public String getEventName() {
        return getClass().getSimpleName();
    }

    public enum Result {
        DENY, DEFAULT, ALLOW
    }
}
