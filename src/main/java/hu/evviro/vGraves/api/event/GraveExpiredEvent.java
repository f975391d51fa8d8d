/*
 * A Bukkit event for an expired grave, carrying the owner's UUID, the grave, the cause and a
 * location, all set once in the constructor and read through getters. getHandlers and the static
 * getHandlerList return one shared list, which Bukkit uses to reach the registered listeners.
 */
package hu.evviro.vGraves.api.event;

import hu.evviro.vGraves.data.Grave;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Fired when an expired grave is deleted or dropped at its death location.
 */
public class GraveExpiredEvent extends Event {

    /**
     * Shared by every instance, as Bukkit's event registration requires.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final UUID ownerUuid;
    private final Grave grave;
    private final GraveActionCause cause;
    private final Location location;

    public GraveExpiredEvent(UUID ownerUuid, Grave grave, GraveActionCause cause, Location location) {
        this.ownerUuid = ownerUuid;
        this.grave = grave;
        this.cause = cause;
        this.location = location;
    }

    public UUID getOwnerUuid() {
        return ownerUuid;
    }

    public Grave getGrave() {
        return grave;
    }

    public GraveActionCause getCause() {
        return cause;
    }

    public Location getLocation() {
        return location;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
