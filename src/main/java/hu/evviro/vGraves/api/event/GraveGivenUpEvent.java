/*
 * A Bukkit event for a grave that was given up, carrying the owner's UUID, the player who gave it
 * up, the grave and the location where its contents were dropped, all set once and read through
 * getters. The static getHandlerList and getHandlers both return the one shared list Bukkit
 * dispatches through.
 */
package hu.evviro.vGraves.api.event;

import hu.evviro.vGraves.data.Grave;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Fired after a grave was given up and its contents dropped at the given location.
 */
public class GraveGivenUpEvent extends Event {

    /**
     * Shared by every instance, as Bukkit's event registration requires.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final UUID ownerUuid;
    private final Player player;
    private final Grave grave;
    private final Location location;

    public GraveGivenUpEvent(UUID ownerUuid, Player player, Grave grave, Location location) {
        this.ownerUuid = ownerUuid;
        this.player = player;
        this.grave = grave;
        this.location = location;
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
