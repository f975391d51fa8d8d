/*
 * A Bukkit event that reports a player's ticket balance before and after it was set, with the
 * cause, as plain values fixed at construction. Both getHandlers and the static getHandlerList
 * return the one shared list through which Bukkit reaches its listeners.
 */
package hu.evviro.vGraves.api.event;

import java.util.UUID;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Fired after a player's ticket balance was set; it also fires when the balance did not change.
 */
public class GraveTicketsChangedEvent extends Event {

    /**
     * Shared by every instance, as Bukkit's event registration requires.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final UUID playerUuid;
    /**
     * This may equal newTickets, so a listener that only cares about real changes should compare
     * the two first.
     */
    private final int oldTickets;
    private final int newTickets;
    private final GraveActionCause cause;

    public GraveTicketsChangedEvent(UUID playerUuid, int oldTickets, int newTickets, GraveActionCause cause) {
        this.playerUuid = playerUuid;
        this.oldTickets = oldTickets;
        this.newTickets = newTickets;
        this.cause = cause;
    }

    public UUID getPlayerUuid() {
        return playerUuid;
    }

    public int getOldTickets() {
        return oldTickets;
    }

    public int getNewTickets() {
        return newTickets;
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
