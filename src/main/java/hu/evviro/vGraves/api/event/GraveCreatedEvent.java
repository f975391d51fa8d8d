/*
 * A Bukkit event that hands listeners a newly saved grave together with its owner's UUID, the
 * player and the cause, all fixed at construction and read through getters. Bukkit finds its
 * listeners through the static getHandlerList, which returns the same list as getHandlers.
 */
package hu.evviro.vGraves.api.event;

import hu.evviro.vGraves.data.Grave;

import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Fired after a grave has been saved for a player.
 */
public class GraveCreatedEvent extends Event {

    /**
     * A single list shared by every instance, because Bukkit needs getHandlers and getHandlerList
     * to return the same object.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final UUID ownerUuid;
    private final Player player;
    private final Grave grave;
    private final GraveActionCause cause;

    public GraveCreatedEvent(UUID ownerUuid, Player player, Grave grave, GraveActionCause cause) {
        this.ownerUuid = ownerUuid;
        this.player = player;
        this.grave = grave;
        this.cause = cause;
    }

    public UUID getOwnerUuid() {
        return ownerUuid;
    }

    public Player getPlayer() {
        return player;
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
