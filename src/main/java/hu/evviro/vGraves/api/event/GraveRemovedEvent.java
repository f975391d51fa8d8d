package hu.evviro.vGraves.api.event;

import hu.evviro.vGraves.data.Grave;

import java.util.UUID;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Fired after a grave was taken out of a player's data, whatever the reason.
 */
public class GraveRemovedEvent extends Event {

    private static final HandlerList HANDLERS = new HandlerList();

    private final UUID ownerUuid;
    private final Grave grave;
    private final GraveActionCause cause;

    public GraveRemovedEvent(UUID ownerUuid, Grave grave, GraveActionCause cause) {
        this.ownerUuid = ownerUuid;
        this.grave = grave;
        this.cause = cause;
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

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
