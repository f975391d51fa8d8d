package hu.evviro.vGraves.api.event;

/**
 * Why a grave or a ticket balance changed; carried by the grave events.
 */
public enum GraveActionCause {
    /**
     * Only this constant is given when a grave is made by dying.
     */
    DEATH,
    API,
    TICKET_CLAIM,
    CURRENCY_CLAIM,
    GIVE_UP,
    ADMIN_CLAIM_SELF,
    ADMIN_CLAIM_TARGET,
    ADMIN_DELETE,
    EXPIRE_DELETE,
    /**
     * The expired grave's contents are dropped at its death location instead of being deleted.
     */
    EXPIRE_DROP,
    PHYSICAL_TICKET_USE
}
