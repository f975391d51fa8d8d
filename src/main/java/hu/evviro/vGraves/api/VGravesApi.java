/*
 * The public contract that VGraves registers with Bukkit's ServicesManager. Other plugins use it
 * to reach the plugin's components, read and change a player's graves and tickets, create graves,
 * and claim, drop or remove graves. They can also trigger saving and the cleanup of expired
 * graves. VGravesApiImpl answers each call through the plugin's current GraveManager.
 */
package hu.evviro.vGraves.api;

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

public interface VGravesApi {

    GraveManager getGraveManager();

    CurrencyHandler getCurrencyHandler();

    LangManager getLangManager();

    GraveLogger getGraveLogger();

    PlayerData getPlayerData(UUID playerUuid);

    List<Grave> getGraves(UUID playerUuid);

    Optional<Grave> getGrave(UUID playerUuid, String graveId);

    boolean hasGrave(UUID playerUuid, String graveId);

    int getGraveCount(UUID playerUuid);

    int getTickets(UUID playerUuid);

    int getBuyUsage(UUID playerUuid);

    int getTicketUsage(UUID playerUuid);

    /**
     * In VGravesApiImpl a negative amount counts as zero, so it never lowers the balance.
     */
    void addTickets(UUID playerUuid, int amount);

    /**
     * In VGravesApiImpl the result is clamped at zero, and a negative amount counts as zero.
     */
    void removeTickets(UUID playerUuid, int amount);

    /**
     * In VGravesApiImpl the amount is passed on without clamping.
     */
    void setTickets(UUID playerUuid, int amount);

    Grave createGrave(Player player);

    Grave createGraveFromSnapshot(Player player,
                                  ItemStack[] storageContents,
                                  ItemStack[] armorContents,
                                  ItemStack offhandItem,
                                  int xp,
                                  List<ItemStack> dropFallback);

    GraveManager.TicketClaimResult claimWithTicket(UUID ownerUuid, String graveId, Player receiver);

    GraveManager.PaidClaimResult claimWithCurrency(UUID ownerUuid, String graveId, Player receiver);

    /**
     * Returns the same result type as claimWithCurrency, for checking a currency claim before it
     * is made.
     */
    GraveManager.PaidClaimResult precheckCurrencyClaim(UUID ownerUuid, String graveId, Player receiver);

    boolean forceClaim(UUID ownerUuid, String graveId, Player receiver, boolean consumeGrave);

    /**
     * In VGravesApiImpl this maps to GraveManager.dropGraveItems.
     */
    boolean giveUp(UUID ownerUuid, String graveId, Player actor);

    boolean removeGrave(UUID ownerUuid, String graveId);

    boolean isExceptionItem(ItemStack itemStack);

    boolean shouldConsumeAdminSelfClaim();

    void savePlayerData(UUID playerUuid);

    void saveAll();

    void cleanupExpired();
}
