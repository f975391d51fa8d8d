/*
 * Implements the public API by delegating each call to the GraveManager, CurrencyHandler,
 * LangManager or GraveLogger held by the plugin. The manager is fetched from the plugin on every
 * call, not stored, so after reloadAllConfigs the API works on whichever manager the plugin holds
 * then. The only logic of its own is in the ticket helpers: they clamp amounts and tag each change
 * with GraveActionCause.API. A few methods build a result from several calls, such as hasGrave and
 * savePlayerData.
 */
package hu.evviro.vGraves.api;

import hu.evviro.vGraves.VGraves;
import hu.evviro.vGraves.api.event.GraveActionCause;
import hu.evviro.vGraves.currency.CurrencyHandler;
import hu.evviro.vGraves.data.Grave;
import hu.evviro.vGraves.data.GraveManager;
import hu.evviro.vGraves.data.PlayerData;
import hu.evviro.vGraves.lang.LangManager;
import hu.evviro.vGraves.model.GraveLogger;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class VGravesApiImpl implements VGravesApi {

    /**
     * The only state kept; every other object is looked up through it on demand.
     */
    private final VGraves plugin;

    public VGravesApiImpl(VGraves plugin) {
        this.plugin = plugin;
    }

    @Override
    public GraveManager getGraveManager() {
        return plugin.getGraveManager();
    }

    @Override
    public CurrencyHandler getCurrencyHandler() {
        return plugin.getCurrencyHandler();
    }

    @Override
    public LangManager getLangManager() {
        return plugin.getLang();
    }

    @Override
    public GraveLogger getGraveLogger() {
        return plugin.getGraveLogger();
    }

    @Override
    public PlayerData getPlayerData(UUID playerUuid) {
        return plugin.getGraveManager().loadPlayerData(playerUuid);
    }

    @Override
    public List<Grave> getGraves(UUID playerUuid) {
        return plugin.getGraveManager().getPlayerGraves(playerUuid);
    }

    @Override
    public Optional<Grave> getGrave(UUID playerUuid, String graveId) {
        return plugin.getGraveManager().getGraveById(playerUuid, graveId);
    }

    @Override
    public boolean hasGrave(UUID playerUuid, String graveId) {
        // True only when getGraveById returns a non-empty Optional.
        return getGrave(playerUuid, graveId).isPresent();
    }

    @Override
    public int getGraveCount(UUID playerUuid) {
        return plugin.getGraveManager().getGraveCount(playerUuid);
    }

    @Override
    public int getTickets(UUID playerUuid) {
        return plugin.getGraveManager().getTickets(playerUuid);
    }

    @Override
    public int getBuyUsage(UUID playerUuid) {
        // Reads the counter from the loaded PlayerData rather than through a GraveManager getter.
        return plugin.getGraveManager().loadPlayerData(playerUuid).getBuyUsage();
    }

    @Override
    public int getTicketUsage(UUID playerUuid) {
        return plugin.getGraveManager().loadPlayerData(playerUuid).getTicketUsage();
    }

    @Override
    public void addTickets(UUID playerUuid, int amount) {
        // Reads the current balance, then sets balance plus amount. With 5 tickets, adding 3 gives
        // 8, and adding -3 leaves 5 because the amount is first raised to 0.
        plugin.getGraveManager().setTickets(playerUuid, getTickets(playerUuid) + Math.max(0, amount), GraveActionCause.API);
    }

    @Override
    public void removeTickets(UUID playerUuid, int amount) {
        // Both the amount and the result are clamped at zero: with 5 tickets, removing 8 sets 0,
        // and removing -2 leaves 5.
        plugin.getGraveManager().setTickets(playerUuid, Math.max(0, getTickets(playerUuid) - Math.max(0, amount)), GraveActionCause.API);
    }

    @Override
    public void setTickets(UUID playerUuid, int amount) {
        plugin.getGraveManager().setTickets(playerUuid, amount, GraveActionCause.API);
    }

    @Override
    public Grave createGrave(Player player) {
        return plugin.getGraveManager().createGraveFromPlayer(player);
    }

    @Override
    public Grave createGraveFromSnapshot(Player player,
                                         ItemStack[] storageContents,
                                         ItemStack[] armorContents,
                                         ItemStack offhandItem,
                                         int xp,
                                         List<ItemStack> dropFallback) {
        return plugin.getGraveManager().createGraveFromSnapshot(player, storageContents, armorContents, offhandItem, xp, dropFallback);
    }

    @Override
    public GraveManager.TicketClaimResult claimWithTicket(UUID ownerUuid, String graveId, Player receiver) {
        return plugin.getGraveManager().claimGraveWithTicket(ownerUuid, graveId, receiver);
    }

    @Override
    public GraveManager.PaidClaimResult claimWithCurrency(UUID ownerUuid, String graveId, Player receiver) {
        // Passes the plugin's current CurrencyHandler, so a handler rebuilt on reload is the one
        // charged.
        return plugin.getGraveManager().claimGraveWithCurrency(ownerUuid, graveId, receiver, plugin.getCurrencyHandler());
    }

    @Override
    public GraveManager.PaidClaimResult precheckCurrencyClaim(UUID ownerUuid, String graveId, Player receiver) {
        return plugin.getGraveManager().precheckCurrencyClaim(ownerUuid, graveId, receiver);
    }

    @Override
    public boolean forceClaim(UUID ownerUuid, String graveId, Player receiver, boolean consumeGrave) {
        return plugin.getGraveManager().forceClaimGrave(ownerUuid, graveId, receiver, consumeGrave);
    }

    @Override
    public boolean giveUp(UUID ownerUuid, String graveId, Player actor) {
        // Giving up is carried out by GraveManager.dropGraveItems, with the actor passed through.
        return plugin.getGraveManager().dropGraveItems(ownerUuid, graveId, actor);
    }

    @Override
    public boolean removeGrave(UUID ownerUuid, String graveId) {
        return plugin.getGraveManager().removeGrave(ownerUuid, graveId);
    }

    @Override
    public boolean isExceptionItem(ItemStack itemStack) {
        // Delegates to the manager's public variant of the exception item check.
        return plugin.getGraveManager().isExceptionItemPublic(itemStack);
    }

    @Override
    public boolean shouldConsumeAdminSelfClaim() {
        return plugin.getGraveManager().shouldConsumeAdminSelfClaim();
    }

    @Override
    public void savePlayerData(UUID playerUuid) {
        // Loads the player's data through the manager first, then saves that object.
        plugin.getGraveManager().savePlayerData(plugin.getGraveManager().loadPlayerData(playerUuid));
    }

    @Override
    public void saveAll() {
        plugin.getGraveManager().saveAll();
    }

    @Override
    public void cleanupExpired() {
        plugin.getGraveManager().cleanupExpired();
    }
}
