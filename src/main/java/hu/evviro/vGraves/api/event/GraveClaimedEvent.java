package hu.evviro.vGraves.api.event;

import hu.evviro.vGraves.data.Grave;

import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Fired after a grave's contents were given to a player; the receiver may differ from the owner
 * on admin claims, and an admin claim may keep the grave (consumed is then false).
 */
public class GraveClaimedEvent extends Event {

    /**
     * Shared by all instances. Bukkit finds it through the static getHandlerList when registering
     * listeners, so getHandlers must return this same list.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final UUID ownerUuid;
    private final UUID receiverUuid;
    /**
     * The player who got the contents. On an admin claim this may be the admin, so it is not
     * always the owner.
     */
    private final Player receiver;
    private final Grave grave;
    private final GraveActionCause cause;
    /**
     * False only when the grave was left in the owner's data after its contents were handed out.
     */
    private final boolean consumed;

    public GraveClaimedEvent(UUID ownerUuid, UUID receiverUuid, Player receiver, Grave grave, GraveActionCause cause, boolean consumed) {
        this.ownerUuid = ownerUuid;
        this.receiverUuid = receiverUuid;
        this.receiver = receiver;
        this.grave = grave;
        this.cause = cause;
        this.consumed = consumed;
    }

    public UUID getOwnerUuid() {
        return ownerUuid;
    }

    public UUID getReceiverUuid() {
        return receiverUuid;
    }

    public Player getReceiver() {
        return receiver;
    }

    public Grave getGrave() {
        return grave;
    }

    public GraveActionCause getCause() {
        return cause;
    }

    public boolean isConsumed() {
        return consumed;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
