package hu.evviro.vGraves.api.event;

import hu.evviro.vGraves.data.Grave;

import java.util.UUID;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Fired after a grave was taken out of a player's data by a claim (ticket, currency, or an admin claim
 * that consumes the grave), a give-up, an admin delete, {@code VGravesApi#removeGrave} (cause
 * {@code API}) or expiry ({@code EXPIRE_DELETE} or {@code EXPIRE_DROP} as
 * {@code settings.expired_grave_action} says; an expired grave met while claiming it is always
 * {@code EXPIRE_DELETE}). Not fired for the oldest grave dropped when a death reaches
 * {@code settings.max_saves}, nor for an expired grave whose player data has no valid owner UUID.
 */
public class GraveRemovedEvent extends Event {

    /**
     * Shared by all instances. Bukkit reaches it through the static getHandlerList, so both
     * accessors must return this list.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final UUID ownerUuid;
    private final Grave grave;
    /**
     * One of the removal causes listed above. DEATH does not appear, because a max_saves overflow
     * fires no event.
     */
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
