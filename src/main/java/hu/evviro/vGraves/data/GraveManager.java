/*
 * Keeps each player's graves, ticket balance and claim counters in an in-memory cache backed by
 * SQL or JSON storage, picked from the storage type setting. A death snapshot becomes a list of
 * base64 SavedItem entries plus XP and a price, and is appended to the owner's list, with the
 * oldest grave dropped once max_saves is reached. Claims by ticket, by currency, by admin or by
 * giving up look the grave up, purge it if expired, adjust counters, then restore or drop its
 * items and XP and remove it. Removing the grave is the step that saves the changed PlayerData.
 * Expired graves are pruned when graves are read and in bulk by cleanupExpired, and creation,
 * removal, expiry, claims and ticket changes fire Bukkit events.
 */
package hu.evviro.vGraves.data;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import hu.evviro.vGraves.VGraves;
import hu.evviro.vGraves.api.event.GraveActionCause;
import hu.evviro.vGraves.api.event.GraveClaimedEvent;
import hu.evviro.vGraves.api.event.GraveCreatedEvent;
import hu.evviro.vGraves.api.event.GraveExpiredEvent;
import hu.evviro.vGraves.api.event.GraveGivenUpEvent;
import hu.evviro.vGraves.api.event.GraveRemovedEvent;
import hu.evviro.vGraves.api.event.GraveTicketsChangedEvent;
import hu.evviro.vGraves.currency.CurrencyHandler;
import hu.evviro.vGraves.lang.LangManager;
import hu.evviro.vGraves.model.ItemSerializer;
import hu.evviro.vGraves.model.PlaceholderUtil;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.ExperienceOrb;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class GraveManager {

    private final VGraves plugin;
    private final Gson gson;
    private final Storage storage;
    /**
     * Player UUID to the live PlayerData object. Callers change this shared instance in place and
     * then save it, so every method must reach the data through loadPlayerData to see the same
     * object.
     */
    private final Map<UUID, PlayerData> cache = new HashMap<>();

    public GraveManager(VGraves plugin) {
        this.plugin = plugin;
        // Pretty-printed output that keeps null fields, with adapters so Optional fields and
        // LocalDateTime values can be written and read.
        this.gson = new GsonBuilder().setPrettyPrinting().serializeNulls().disableHtmlEscaping()
                .registerTypeAdapterFactory(OptionalTypeAdapter.FACTORY)
                .registerTypeAdapter(LocalDateTime.class, new LocalDateTimeAdapter()).create();
        // The type is upper-cased before matching, so "mysql" and "MySQL" both select SQL storage.
        String type = plugin.getDatabaseConfig().getString("storage.Type", "LOCAL").toUpperCase(Locale.ROOT);
        // MYSQL, MARIADB and H2 get SQLStorage, which is told which of the three it is. Any other
        // value, including the LOCAL default or a typo, falls back to JSONStorage.
        this.storage = (type.equals("MYSQL") || type.equals("MARIADB") || type.equals("H2")) ? new SQLStorage(plugin, type) : new JSONStorage(plugin);
    }

    /**
     * Reads from storage only on the first request for a UUID. Later calls return the same cached
     * object until unloadPlayer evicts it.
     */
    public PlayerData loadPlayerData(UUID uuid) { return cache.computeIfAbsent(uuid, storage::loadPlayerData); }
    public void savePlayerData(PlayerData pd) { storage.savePlayerData(pd); }
    /**
     * Writes only the players currently in the cache. Evicted players were already saved by
     * unloadPlayer.
     */
    public void saveAll() { storage.saveAll(cache.values()); }
    public void close() { storage.close(); }

    /**
     * Evicts and then saves. A UUID that was never loaded is a no-op, so nothing is written for
     * it.
     */
    public void unloadPlayer(UUID uuid) {
        PlayerData pd = cache.remove(uuid);
        if (pd != null) savePlayerData(pd);
    }

    public Gson getGson() { return gson; }

    /**
     * Clones the inventory before building the grave, so later changes to the live inventory do
     * not alter the snapshot. It passes no drops, so the drop fallback in createGraveFromSnapshot
     * never applies on this path.
     */
    public Grave createGraveFromPlayer(Player p) {
        return createGraveFromSnapshot(p,
                cloneContents(p.getInventory().getStorageContents()),
                cloneContents(p.getInventory().getArmorContents()),
                cloneItem(p.getInventory().getItemInOffHand()),
                getTotalExperience(p),
                List.of());
    }

    /**
     * The arrays are read by index: a storage index becomes the item's inventory slot, and an
     * armor index is mapped to an equipment slot name. Items that are empty, air, in the exception
     * list or fail to encode are skipped.
     */
    public Grave createGraveFromSnapshot(Player p, ItemStack[] storage, ItemStack[] armor, ItemStack offhand, int xp, List<ItemStack> drops) {
        List<SavedItem> items = new ArrayList<>();
        for (int i = 0; i < storage.length; i++) {
            SavedItem savedItem = createSavedItem(storage[i], i, null);
            if (savedItem != null) items.add(savedItem);
        }
        List<SavedItem> armorItems = new ArrayList<>();
        // Follows the Bukkit armor array order, which starts at the feet, so armor[0] is tagged
        // BOOTS and armor[3] HELMET. Extra array entries beyond four are ignored.
        ArmorSlot[] slots = {ArmorSlot.BOOTS, ArmorSlot.LEGGINGS, ArmorSlot.CHESTPLATE, ArmorSlot.HELMET};
        for (int i = 0; i < armor.length && i < slots.length; i++) {
            SavedItem savedItem = createSavedItem(armor[i], null, slots[i].name());
            if (savedItem != null) armorItems.add(savedItem);
        }
        SavedItem offhandItem = createSavedItem(offhand, null, ArmorSlot.OFFHAND.name());

        // Drops are used only when the snapshot produced nothing at all. They then get consecutive
        // slots 0, 1, 2 and so on, counted per drop even when a drop is skipped, so the numbering
        // can have gaps.
        if (items.isEmpty() && armorItems.isEmpty() && offhandItem == null && !drops.isEmpty()) {
            int slot = 0;
            for (ItemStack item : drops) {
                SavedItem savedItem = createSavedItem(item, slot++, null);
                if (savedItem != null) items.add(savedItem);
            }
        }

        PlayerData pd = loadPlayerData(p.getUniqueId());
        // The number of stored entries drives the price. For example, 30 main items, 4 armor
        // pieces and an offhand give a count of 35.
        int count = items.size() + armorItems.size() + (offhandItem == null ? 0 : 1);
        int price = calculatePrice(pd, count);

        Location loc = p.getLocation();
        Grave grave = new Grave();
        LocalDateTime now = LocalDateTime.now();
        // The first 8 characters of a random UUID string. Lookups compare this short id exactly.
        grave.setId(UUID.randomUUID().toString().substring(0, 8));
        grave.setCreatedAt(now);
        // Expiry is relative to creation. With the default of 24 hours, a grave made at 10:00
        // expires at 10:00 the next day.
        grave.setExpiresAt(now.plusHours(plugin.getConfig().getLong("settings.expire_hours", 24)));
        grave.setWorldName(loc.getWorld().getName());
        grave.setX(loc.getX());
        grave.setY(loc.getY());
        grave.setZ(loc.getZ());
        grave.setItems(items);
        grave.setArmorItems(armorItems);
        grave.setOffhandItem(offhandItem);
        grave.setXp(xp);
        grave.setPrice(price);

        int maxSaves = plugin.getConfig().getInt("settings.max_saves", 5);
        // The check runs only once, so with max_saves at 0, or with a list already over the limit,
        // only the oldest grave, if any, is dropped and the list still grows by one.
        if (!pd.getGraves().isEmpty() && pd.getGraves().size() >= maxSaves) {
            // Sorting by creation time puts the oldest grave at index 0, so removing index 0
            // always evicts the oldest one, whatever order the stored list had.
            pd.getGraves().sort(Comparator.comparing(Grave::getCreatedAt));
            pd.getGraves().remove(0);
        }

        pd.getGraves().add(grave);
        // The grave is persisted before any logging or events, so listeners of GraveCreatedEvent
        // see a grave that has already been stored.
        savePlayerData(pd);

        if (plugin.getConfig().getBoolean("logging.log_deaths", true)) {
            plugin.getLogger().info("[LOG] " + p.getName() + " is dead, inventory saved. (graveId=" + grave.getId() + ")");
        }
        if (plugin.getConfig().getBoolean("debug.enabled", false)) {
            plugin.getLogger().info("[DEBUG] Saved grave " + grave.getId() + " main=" + items.size() + " armor=" + armorItems.size() + " offhand=" + (offhandItem == null ? 0 : 1));
        }

        plugin.getGraveLogger().logDeath(p);
        Bukkit.getPluginManager().callEvent(new GraveCreatedEvent(p.getUniqueId(), p, grave, GraveActionCause.DEATH));
        return grave;
    }

    /**
     * Returns null for anything that should not be stored, and callers simply skip those. Exactly
     * one of inventorySlot or equipmentSlot is set by the callers here, which later decides how
     * restoreGraveContents puts the item back.
     */
    private SavedItem createSavedItem(ItemStack item, Integer inventorySlot, String equipmentSlot) {
        if (item == null || item.getType().isAir() || isExceptionItem(item)) return null;
        try {
            String b64 = ItemSerializer.itemToBase64(item);
            if (b64 == null || b64.isBlank()) return null;
            return new SavedItem(b64, inventorySlot, equipmentSlot);
        } catch (Exception e) {
            plugin.getLogger().warning("[VGraves] Failed to encode item to b64: " + e.getMessage());
            return null;
        }
    }

    /**
     * A null source becomes an empty array, and null entries stay null via cloneItem, so the index
     * positions of the source are kept.
     */
    private ItemStack[] cloneContents(ItemStack[] source) {
        return Arrays.stream(source == null ? new ItemStack[0] : source).map(this::cloneItem).toArray(ItemStack[]::new);
    }

    private ItemStack cloneItem(ItemStack item) { return item == null ? null : item.clone(); }

    /**
     * A fixed table keyed by the next purchase number takes precedence. The formula is used when
     * the table has no entry for that number, or when the table is disabled. A return of -1 marks
     * the grave as not purchasable, which precheckCurrencyClaim reports as NOT_AVAILABLE.
     */
    private int calculatePrice(PlayerData pd, int itemCount) {
        FileConfiguration cfg = plugin.getConfig();
        boolean fixEnabled = cfg.getBoolean("pricing.fix.enable", false);
        boolean calcEnabled = cfg.getBoolean("pricing.calculate.enable", false);

        if (fixEnabled) {
            // With a buy usage of 2, the table key looked up is pricing.fix.values.3.
            int nextClaim = pd.getBuyUsage() + 1;
            int price = cfg.getInt("pricing.fix.values." + nextClaim, -1);
            // contains() is checked so that an explicitly configured value is returned even when
            // it equals the -1 default. A missing key with the formula disabled also ends in -1.
            if (cfg.contains("pricing.fix.values." + nextClaim)) return price;
            if (!calcEnabled) return -1;
        }

        if (calcEnabled) {
            double base = cfg.getDouble("pricing.calculate.base_price", 10.0);
            double perItem = cfg.getDouble("pricing.calculate.per_item", 2.0);
            double multiplier = cfg.getDouble("pricing.calculate.scale_multiplier", 1.25);
            double maxPrice = cfg.getDouble("pricing.calculate.max_price", 5000.0);
            // The per-item cost is scaled exponentially by item count. With the defaults and 3
            // items: (10 + 3 * 2) * 1.25^2 = 16 * 1.5625 = 25. With 0 items the exponent is
            // clamped to 0, giving 10. The result is rounded up and capped at max_price.
            double price = (base + (itemCount * perItem)) * Math.pow(multiplier, Math.max(0, itemCount - 1));
            return (int) Math.min(maxPrice, Math.ceil(price));
        }

        // With both pricing modes disabled, graves cost nothing.
        return 0;
    }

    /**
     * Prunes expired graves first, so the result never includes one that is already past its
     * expiry. Storage is written only when something was pruned.
     */
    public List<Grave> getPlayerGraves(UUID uuid) {
        PlayerData pd = loadPlayerData(uuid);
        if (processExpiredGraves(pd)) {
            savePlayerData(pd);
        }
        // Returns a new sorted list, newest first. Reordering it does not touch the cached list.
        return pd.getGraves().stream().sorted(Comparator.comparing(Grave::getCreatedAt).reversed()).collect(Collectors.toList());
    }

    /**
     * Does no expiry check. Callers that claim a grave test isExpired themselves.
     */
    public Optional<Grave> getGrave(UUID uuid, String id) {
        return loadPlayerData(uuid).getGraves().stream().filter(g -> g.getId().equals(id)).findFirst();
    }

    /**
     * The amount may be negative. The sum then goes through updateTickets, which floors the
     * balance at 0.
     */
    public void addTickets(UUID uuid, int amount) {
        PlayerData pd = loadPlayerData(uuid);
        updateTickets(uuid, pd.getTickets() + amount, GraveActionCause.API);
    }

    public void setTickets(UUID uuid, int amount, GraveActionCause cause) {
        updateTickets(uuid, amount, cause);
    }

    /**
     * Clamps the balance, saves, then reports the stored old and new values. For example, a
     * balance of 3 set to -2 stores 0, and the event carries 3 then 0.
     */
    private void updateTickets(UUID uuid, int newAmount, GraveActionCause cause) {
        PlayerData pd = loadPlayerData(uuid);
        int oldTickets = pd.getTickets();
        pd.setTickets(Math.max(0, newAmount));
        savePlayerData(pd);
        Bukkit.getPluginManager().callEvent(new GraveTicketsChangedEvent(uuid, oldTickets, pd.getTickets(), cause));
    }

    /**
     * Runs in two passes. Cached players are handled first, then players that storage reports as
     * having expired graves. The set keeps the second pass from handling a cached player twice.
     */
    public void cleanupExpired() {
        Set<String> processed = new LinkedHashSet<>();
        for (PlayerData pd : cache.values()) {
            // Entries without a UUID are skipped entirely and are not marked as processed.
            if (pd.getUuid() == null || pd.getUuid().isBlank()) continue;
            if (processExpiredGraves(pd)) {
                savePlayerData(pd);
            }
            processed.add(pd.getUuid());
        }

        // Skipped UUIDs are matched against the canonical string form recorded in the first pass.
        for (UUID uuid : storage.loadPlayersWithExpiredGraves()) {
            if (uuid == null || processed.contains(uuid.toString())) continue;
            // Loaded without going through loadPlayerData, so these players are not added to the
            // cache by cleanup.
            PlayerData pd = storage.loadPlayerDataDirect(uuid);
            if (processExpiredGraves(pd)) {
                savePlayerData(pd);
            }
        }
    }

    public static int getTotalExperience(Player player) { return player.getTotalExperience(); }

    /**
     * Rebuilds level and progress from a total XP amount using the level-cost curve, then stores
     * the total itself.
     */
    public static void setPlayerTotalExperience(Player player, int total) {
        // Clears all three values first, so no old level or progress carries into the rebuild.
        player.setExp(0);
        player.setLevel(0);
        player.setTotalExperience(0);

        int level = 0;
        int experience = total;
        // Spends XP level by level until the next level cannot be afforded. For a total of 20:
        // level 0 costs 7, leaving 13; level 1 costs 9, leaving 4; level 2 costs 11, which is more
        // than 4, so the player ends at level 2.
        while (experience > 0) {
            int requiredForLevel = getXpToNextLevel(level);
            if (experience < requiredForLevel) {
                break;
            }
            level++;
            experience -= requiredForLevel;
        }

        player.setLevel(level);
        // The leftover XP as a fraction of the next level's cost. In the example above that is 4 /
        // 11, about 0.36.
        float progress = (float) experience / getXpToNextLevel(level);
        player.setExp(Float.isNaN(progress) ? 0.0F : progress);
        player.setTotalExperience(total);
    }

    /**
     * The cost to reach the next level from the given one. Level 0 costs 7, level 14 costs 35,
     * level 15 costs 37, and level 30 costs 112, rising by 9 per level after that.
     */
    private static int getXpToNextLevel(int level) {
        if (level >= 30) return 112 + (level - 30) * 9;
        if (level >= 15) return 37 + (level - 15) * 5;
        return 7 + level * 2;
    }

    public Optional<Grave> getGraveById(UUID uuid, String id) { return getGrave(uuid, id); }

    public boolean removeGrave(UUID uuid, String id) { return removeGrave(uuid, id, GraveActionCause.API); }

    public boolean removeGrave(UUID uuid, String id, GraveActionCause cause) { return removeGrave(uuid, id, cause, true); }

    /**
     * Keeps a reference to the grave before removing it, so the event can carry its contents. A
     * successful removal saves the whole PlayerData, including any counter changes the caller made
     * just before.
     */
    private boolean removeGrave(UUID uuid, String id, GraveActionCause cause, boolean fireEvent) {
        PlayerData pd = loadPlayerData(uuid);
        Grave removedGrave = pd.getGraves().stream()
                .filter(g -> g.getId().equals(id))
                .findFirst()
                .orElse(null);
        // Removes every grave with this id, while the event reports only the first match.
        boolean removed = pd.getGraves().removeIf(g -> g.getId().equals(id));
        if (removed) {
            savePlayerData(pd);
            if (fireEvent && removedGrave != null) {
                Bukkit.getPluginManager().callEvent(new GraveRemovedEvent(uuid, removedGrave, cause));
            }
        }
        return removed;
    }

    /**
     * Looks only at the usage limit, where -1 means unlimited. It does not look at the grave
     * passed in or at the ticket balance.
     */
    public boolean playerHaveTicket(Player p, Grave g) {
        int maxTicket = plugin.getConfig().getInt("limitation.maximum_ticket_usage", -1);
        PlayerData pd = loadPlayerData(p.getUniqueId());
        return maxTicket == -1 || pd.getTicketUsage() < maxTicket;
    }

    /**
     * The ticket path is handed to claimGraveWithTicket and reduced to a boolean. The rest of the
     * method handles a claim without a ticket or payment check, counting it as a buy.
     */
    public boolean claimGrave(UUID uuid, String id, boolean useTicket, Player p) {
        if (useTicket) return claimGraveWithTicket(uuid, id, p) == TicketClaimResult.SUCCESS;

        Optional<Grave> opt = getGraveById(uuid, id);
        if (opt.isEmpty()) return false;
        Grave g = opt.get();
        // An expired grave is deleted with the expire cause and the claim fails, so it cannot be
        // claimed late.
        if (g.isExpired()) {
            removeGrave(uuid, id, GraveActionCause.EXPIRE_DELETE);
            return false;
        }

        PlayerData pd = loadPlayerData(uuid);
        int maxTicket = plugin.getConfig().getInt("limitation.maximum_ticket_usage", -1);
        int maxBuy = plugin.getConfig().getInt("limitation.maximum_buy_usage", -1);

        if (useTicket) {
            if (maxTicket != -1 && pd.getTicketUsage() >= maxTicket) {
                p.sendMessage(PlaceholderUtil.apply(plugin.getLang().translateMessage("ticket_limit_reached"), p, g, plugin));
                return false;
            }
        } else if (maxBuy != -1 && pd.getBuyUsage() >= maxBuy) {
            p.sendMessage(PlaceholderUtil.apply(plugin.getLang().translateMessage("purchase_limit_reached"), p, g, plugin));
            return false;
        }

        if (useTicket) {
            if (pd.getTickets() <= 0) return false;
            pd.setTickets(pd.getTickets() - 1);
            pd.addTicketUsage();
        } else {
            pd.addBuyUsage();
        }

        if (useTicket) plugin.getGraveLogger().logClaimTicket(p, p.getLocation());
        else plugin.getGraveLogger().logClaimCurrency(p, p.getLocation());

        // Restores first and removes afterwards. The removal saves PlayerData, and with it the buy
        // usage increment made above.
        restoreGraveContents(g, p);
        removeGrave(uuid, id, useTicket ? GraveActionCause.TICKET_CLAIM : GraveActionCause.CURRENCY_CLAIM);
        // Fired after removeGrave, so listeners see GraveRemovedEvent before GraveClaimedEvent.
        Bukkit.getPluginManager().callEvent(new GraveClaimedEvent(uuid, p.getUniqueId(), p, g, useTicket ? GraveActionCause.TICKET_CLAIM : GraveActionCause.CURRENCY_CLAIM, true));

        if (plugin.getConfig().getBoolean("logging.log_claims", true)) plugin.getLogger().info("[LOG] " + p.getName() + " claim his saved inventory.");
        return true;
    }

    /**
     * Checks, in order, that the grave exists, that it has not expired, the usage limit and the
     * balance. Each failure has its own result, and only the limit failure sends a message.
     */
    public TicketClaimResult claimGraveWithTicket(UUID uuid, String id, Player p) {
        Optional<Grave> opt = getGraveById(uuid, id);
        if (opt.isEmpty()) return TicketClaimResult.NOT_FOUND;
        Grave g = opt.get();
        if (g.isExpired()) {
            removeGrave(uuid, id, GraveActionCause.EXPIRE_DELETE);
            return TicketClaimResult.NOT_FOUND;
        }

        PlayerData pd = loadPlayerData(uuid);
        int maxTicket = plugin.getConfig().getInt("limitation.maximum_ticket_usage", -1);
        if (maxTicket != -1 && pd.getTicketUsage() >= maxTicket) {
            p.sendMessage(PlaceholderUtil.apply(plugin.getLang().translateMessage("ticket_limit_reached"), p, g, plugin));
            return TicketClaimResult.LIMIT_REACHED;
        }
        if (pd.getTickets() <= 0) return TicketClaimResult.NO_TICKETS;

        // The ticket is spent before restoring, so the restore runs against an already charged
        // balance. The catch block below refunds it if any later step throws.
        int oldTickets = pd.getTickets();
        pd.setTickets(pd.getTickets() - 1);
        pd.addTicketUsage();
        Bukkit.getPluginManager().callEvent(new GraveTicketsChangedEvent(uuid, oldTickets, pd.getTickets(), GraveActionCause.TICKET_CLAIM));

        try {
            plugin.getGraveLogger().logClaimTicket(p, p.getLocation());
            restoreGraveContents(g, p);
            // A removal that finds nothing is turned into an exception, so it goes through the
            // same refund path as a restore failure.
            if (!removeGrave(uuid, id, GraveActionCause.TICKET_CLAIM)) {
                throw new IllegalStateException("Grave could not be removed after ticket restore.");
            }
            Bukkit.getPluginManager().callEvent(new GraveClaimedEvent(uuid, p.getUniqueId(), p, g, GraveActionCause.TICKET_CLAIM, true));

            if (plugin.getConfig().getBoolean("logging.log_claims", true)) {
                plugin.getLogger().info("[LOG] " + p.getName() + " claim his saved inventory with a ticket.");
            }
            return TicketClaimResult.SUCCESS;
        } catch (Exception ex) {
            int failedOldTickets = pd.getTickets();
            pd.setTickets(pd.getTickets() + 1);
            pd.setTicketUsage(Math.max(0, pd.getTicketUsage() - 1));
            Bukkit.getPluginManager().callEvent(new GraveTicketsChangedEvent(uuid, failedOldTickets, pd.getTickets(), GraveActionCause.TICKET_CLAIM));
            plugin.getLogger().warning("[VGraves] Ticket grave claim failed for " + p.getName() + " (graveId=" + id + "): " + ex.getMessage());
            return TicketClaimResult.CLAIM_FAILED;
        }
    }

    /**
     * The precheck handles a missing grave, expiry, the buy limit and an unavailable price. Its
     * SUCCESS only means the claim may go ahead.
     */
    public PaidClaimResult claimGraveWithCurrency(UUID uuid, String id, Player p, CurrencyHandler currencyHandler) {
        PaidClaimResult precheck = precheckCurrencyClaim(uuid, id, p);
        if (precheck != PaidClaimResult.SUCCESS) return precheck;

        // Looked up again to get the grave object, because the precheck returns only a status.
        Optional<Grave> opt = getGraveById(uuid, id);
        if (opt.isEmpty()) return PaidClaimResult.NOT_FOUND;
        Grave g = opt.get();

        PlayerData pd = loadPlayerData(uuid);

        try {
            // The buy is counted before restoring, so the save inside removeGrave persists it. Any
            // later exception undoes the count in the catch block.
            pd.addBuyUsage();
            plugin.getGraveLogger().logClaimCurrency(p, p.getLocation());
            restoreGraveContents(g, p);
            if (!removeGrave(uuid, id, GraveActionCause.CURRENCY_CLAIM)) {
                throw new IllegalStateException("Grave could not be removed after successful restore.");
            }

            Bukkit.getPluginManager().callEvent(new GraveClaimedEvent(uuid, p.getUniqueId(), p, g, GraveActionCause.CURRENCY_CLAIM, true));

            if (plugin.getConfig().getBoolean("logging.log_claims", true)) {
                plugin.getLogger().info("[LOG] " + p.getName() + " claim his saved inventory.");
            }
            return PaidClaimResult.SUCCESS;
        } catch (Exception ex) {
            // Floored at 0, so a rollback never drives the counter negative.
            pd.setBuyUsage(Math.max(0, pd.getBuyUsage() - 1));
            plugin.getLogger().warning("[VGraves] Paid grave claim failed for " + p.getName() + " (graveId=" + id + "): " + ex.getMessage());
            return PaidClaimResult.CLAIM_FAILED;
        }
    }

    /**
     * Runs the checks in the same order as the ticket path. A negative price, which calculatePrice
     * uses to mark a grave as not purchasable, is checked last.
     */
    public PaidClaimResult precheckCurrencyClaim(UUID uuid, String id, Player p) {
        Optional<Grave> opt = getGraveById(uuid, id);
        if (opt.isEmpty()) return PaidClaimResult.NOT_FOUND;
        Grave g = opt.get();
        if (g.isExpired()) {
            removeGrave(uuid, id, GraveActionCause.EXPIRE_DELETE);
            return PaidClaimResult.NOT_FOUND;
        }

        PlayerData pd = loadPlayerData(uuid);
        int maxBuy = plugin.getConfig().getInt("limitation.maximum_buy_usage", -1);
        if (maxBuy != -1 && pd.getBuyUsage() >= maxBuy) {
            p.sendMessage(PlaceholderUtil.apply(plugin.getLang().translateMessage("purchase_limit_reached"), p, g, plugin));
            return PaidClaimResult.LIMIT_REACHED;
        }

        if (g.getPrice() < 0) return PaidClaimResult.NOT_AVAILABLE;
        return PaidClaimResult.SUCCESS;
    }

    /**
     * Restores a grave into the receiver's inventory with no ticket, price or limit checks. The
     * grave is deleted only when consumeGrave is true; otherwise it stays in the owner's list and
     * can be claimed again.
     */
    public boolean forceClaimGrave(UUID ownerUuid, String id, Player receiver, boolean consumeGrave) {
        Optional<Grave> opt = getGraveById(ownerUuid, id);
        if (opt.isEmpty()) return false;

        Grave g = opt.get();
        if (g.isExpired()) {
            removeGrave(ownerUuid, id, GraveActionCause.EXPIRE_DELETE);
            return false;
        }

        restoreGraveContents(g, receiver);
        GraveActionCause cause = receiver.getUniqueId().equals(ownerUuid) ? GraveActionCause.ADMIN_CLAIM_TARGET : GraveActionCause.ADMIN_CLAIM_SELF;

        if (consumeGrave) {
            removeGrave(ownerUuid, id, cause);
        }

        // The consume flag is passed on, so listeners can tell whether the grave still exists.
        Bukkit.getPluginManager().callEvent(
                new GraveClaimedEvent(ownerUuid, receiver.getUniqueId(), receiver, g, cause, consumeGrave)
        );

        if (plugin.getConfig().getBoolean("logging.log_claims", true)) {
            plugin.getLogger().info("[LOG] " + receiver.getName() + " received grave contents via admin reclaim. (graveId=" + g.getId() + ", consume=" + consumeGrave + ")");
        }
        return true;
    }

    public boolean shouldConsumeAdminSelfClaim() {
        return plugin.getConfig().getBoolean("settings.admin_self_claim_consumes_grave", false);
    }

    /**
     * Main items go back to their original slots. Armor and offhand go to their equipment slots.
     * Anything without a valid free place is dropped at the player's feet instead of replacing
     * what the player now holds.
     */
    private void restoreGraveContents(Grave g, Player p) {
        for (SavedItem savedItem : g.getItems()) {
            ItemStack item = deserializeSavedItem(savedItem);
            if (item == null || item.getType().isAir()) continue;
            // A missing slot becomes -1, which fails the range check and sends the item to the
            // ground.
            int slot = savedItem.getInventorySlot() == null ? -1 : savedItem.getInventorySlot();
            if (slot < 0 || slot >= p.getInventory().getSize()) {
                p.getWorld().dropItemNaturally(p.getLocation(), item);
                continue;
            }
            ItemStack current = p.getInventory().getItem(slot);
            if (current == null || current.getType().isAir()) {
                p.getInventory().setItem(slot, item);
            } else {
                p.getWorld().dropItemNaturally(p.getLocation(), item);
            }
        }

        for (SavedItem armorItem : g.getArmorItems()) {
            restoreEquipmentItem(p, armorItem);
        }

        if (g.getOffhandItem() != null) {
            restoreEquipmentItem(p, g.getOffhandItem());
        }

        // The grave's XP is added to what the player has now. For example, 50 current XP plus 120
        // stored XP is rebuilt as a total of 170.
        setPlayerTotalExperience(p, p.getTotalExperience() + g.getXp());
    }

    /**
     * Equipment slot names come from ArmorSlot, so the name is matched case-insensitively. A blank
     * or unknown name drops the item rather than losing it.
     */
    private void restoreEquipmentItem(Player p, SavedItem savedItem) {
        ItemStack item = deserializeSavedItem(savedItem);
        if (item == null || item.getType().isAir()) return;

        String equipmentSlot = savedItem.getEquipmentSlot();
        if (equipmentSlot == null || equipmentSlot.isBlank()) {
            p.getWorld().dropItemNaturally(p.getLocation(), item);
            return;
        }

        ArmorSlot slot;
        try {
            slot = ArmorSlot.valueOf(equipmentSlot.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException exception) {
            p.getWorld().dropItemNaturally(p.getLocation(), item);
            return;
        }

        switch (slot) {
            case HELMET -> placeEquipment(p, item, p.getInventory().getHelmet(), () -> p.getInventory().setHelmet(item));
            case CHESTPLATE -> placeEquipment(p, item, p.getInventory().getChestplate(), () -> p.getInventory().setChestplate(item));
            case LEGGINGS -> placeEquipment(p, item, p.getInventory().getLeggings(), () -> p.getInventory().setLeggings(item));
            case BOOTS -> placeEquipment(p, item, p.getInventory().getBoots(), () -> p.getInventory().setBoots(item));
            case OFFHAND -> placeEquipment(p, item, p.getInventory().getItemInOffHand(), () -> p.getInventory().setItemInOffHand(item));
        }
    }

    /**
     * The setter runs only when the target slot is empty or air. An occupied slot keeps its
     * current item, and the restored one is dropped.
     */
    private void placeEquipment(Player player, ItemStack item, ItemStack current, Runnable setter) {
        if (current == null || current.getType().isAir()) {
            setter.run();
        } else {
            player.getWorld().dropItemNaturally(player.getLocation(), item);
        }
    }

    /**
     * Gives up a grave: its contents are dropped at the death coordinates and the grave is
     * deleted. It does not check whether the grave has expired.
     */
    public boolean dropGraveItems(UUID uuid, String graveId, Player p) {
        Optional<Grave> opt = getGraveById(uuid, graveId);
        if (opt.isEmpty()) return false;

        Grave g = opt.get();
        World world = Bukkit.getWorld(g.getWorldName());
        // If the death world is not loaded, the grave's coordinates are used in the player's
        // current world.
        if (world == null) world = p.getWorld();
        Location dropLoc = new Location(world, g.getX(), g.getY(), g.getZ());

        for (SavedItem savedItem : g.getItems()) {
            dropSavedItem(world, dropLoc, savedItem);
        }
        for (SavedItem savedItem : g.getArmorItems()) {
            dropSavedItem(world, dropLoc, savedItem);
        }
        if (g.getOffhandItem() != null) {
            dropSavedItem(world, dropLoc, g.getOffhandItem());
        }
        if (g.getXp() > 0) {
            // All stored XP goes into a single orb.
            ExperienceOrb orb = world.spawn(dropLoc, ExperienceOrb.class);
            orb.setExperience(g.getXp());
        }

        // Removal with the give-up cause fires GraveRemovedEvent, and GraveGivenUpEvent follows
        // after the logging.
        removeGrave(uuid, graveId, GraveActionCause.GIVE_UP);
        if (plugin.getConfig().getBoolean("logging.log_claims", true)) {
            plugin.getLogger().info("[LOG] " + p.getName() + " dropped his saved items to the coordinates where he died. (Coordinates: " + world.getName() + ", " + g.getX() + " " + g.getY() + " " + g.getZ() + ")");
        }
        plugin.getGraveLogger().logClaim(p, dropLoc);
        Bukkit.getPluginManager().callEvent(new GraveGivenUpEvent(uuid, p, g, dropLoc));
        return true;
    }

    private void dropSavedItem(World world, Location location, SavedItem savedItem) {
        ItemStack item = deserializeSavedItem(savedItem);
        if (item != null && !item.getType().isAir()) {
            world.dropItemNaturally(location, item);
        }
    }

    /**
     * Returns null for a missing or blank payload and for any decode error, and every caller
     * treats null as "nothing to place". A corrupt entry is therefore skipped silently.
     */
    private ItemStack deserializeSavedItem(SavedItem savedItem) {
        if (savedItem == null || savedItem.getItemBase64() == null || savedItem.getItemBase64().isBlank()) {
            return null;
        }
        try {
            return ItemSerializer.itemFromBase64(savedItem.getItemBase64());
        } catch (Exception exception) {
            return null;
        }
    }

    /**
     * Prunes expired graves first, the same way getPlayerGraves does, so the count matches what a
     * listing would show.
     */
    public int getGraveCount(UUID uuid) {
        PlayerData pd = loadPlayerData(uuid);
        if (processExpiredGraves(pd)) {
            savePlayerData(pd);
        }
        return pd.getGraves().size();
    }

    public int getTickets(UUID uuid) { return loadPlayerData(uuid).getTickets(); }
    /**
     * Returns {@code true} if the item matches a configured exception: an exact display name,
     * a part of the display name, a part of a lore line, or a custom model data value.
     *
     * @return boolean
     */
    private boolean isExceptionItem(ItemStack item) {
        // Items without meta cannot match any rule. The four rules are tried in turn, and the
        // first match excludes the item from the grave.
        if (item == null || item.getType().isAir() || !item.hasItemMeta()) return false;
        ItemMeta meta = item.getItemMeta();
        FileConfiguration cfg = plugin.getConfig();

        // check exact name
        List<String> exceptions = cfg.getStringList("exception-items.name");
        if (meta.hasDisplayName()) {
            // The item name and each configured entry go through the same formatting, so both are
            // compared in the same form.
            String name = LangManager.formatMessage(meta.getDisplayName());
            for (String exception : exceptions) {
                if (name.equalsIgnoreCase(LangManager.formatMessage(exception))) {
                    return true;
                }
            }
        }

        // check name include anything
        List<String> exceptionsInName = cfg.getStringList("exception-items.in-name");
        if (meta.hasDisplayName()) {
            // Both sides are lower-cased with the root locale, which makes the substring test
            // case-insensitive and independent of the server's locale.
            String name = LangManager.formatMessage(meta.getDisplayName()).toLowerCase(Locale.ROOT);
            for (String exception : exceptionsInName) {
                if (name.contains(LangManager.formatMessage(exception).toLowerCase(Locale.ROOT))) {
                    return true;
                }
            }
        }

        // check lore include anything
        List<String> exceptionsInDesc = cfg.getStringList("exception-items.in-description");
        if (meta.hasLore()) {
            for (String loreLine : meta.getLore()) {
                String loreLineFormat = LangManager.formatMessage(loreLine).toLowerCase(Locale.ROOT);
                for (String exception : exceptionsInDesc) {
                    if (loreLineFormat.contains(LangManager.formatMessage(exception).toLowerCase(Locale.ROOT))) {
                        return true;
                    }
                }
            }
        }

        // check model data
        if (meta.hasCustomModelData()) {
            // Only read when the item has custom model data, so items without it never match this
            // rule.
            List<Integer> exceptionModelData = cfg.getIntegerList("exception-items.model-data");
            if (exceptionModelData.contains(meta.getCustomModelData())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Public entry point to the same four rules used when building a grave.
     */
    public boolean isExceptionItemPublic(ItemStack item) {
        return isExceptionItem(item);
    }

    /**
     * Returns whether any grave was removed, so callers save only when something changed. Each
     * expired grave is handled (dropped or logged), removed, and then announced.
     */
    private boolean processExpiredGraves(PlayerData playerData) {
        boolean changed = false;
        Iterator<Grave> iterator = playerData.getGraves().iterator();
        while (iterator.hasNext()) {
            Grave grave = iterator.next();
            if (!grave.isExpired()) continue;
            handleExpiredGrave(playerData, grave);
            // Removing through the iterator allows the list to be changed while it is being
            // walked.
            iterator.remove();
            // A missing or malformed owner UUID suppresses the event, but the grave is still
            // removed.
            UUID ownerUuid = parseUuid(playerData.getUuid());
            if (ownerUuid != null) {
                Bukkit.getPluginManager().callEvent(
                        new GraveRemovedEvent(ownerUuid, grave, resolveExpireCause(plugin.getConfig().getString("settings.expired_grave_action", "DELETE")))
                );
            }
            changed = true;
        }
        return changed;
    }

    /**
     * Does nothing at all when the grave's world is not loaded. processExpiredGraves still removes
     * the grave in that case, so neither the drop nor the log happens.
     */
    private void handleExpiredGrave(PlayerData playerData, Grave grave) {
        World world = Bukkit.getWorld(grave.getWorldName());
        if (world == null) return;

        Location location = new Location(world, grave.getX(), grave.getY(), grave.getZ());
        String owner = playerData.getUuid() == null ? "Unknown" : playerData.getUuid();
        UUID ownerUuid = parseUuid(playerData.getUuid());
        // Only DROP, in any case, releases the contents. Every other value, including the DELETE
        // default, just logs the expiry.
        String action = plugin.getConfig().getString("settings.expired_grave_action", "DELETE").toUpperCase(Locale.ROOT);
        if (action.equals("DROP")) {
            releaseExpiredGrave(world, location, grave);
            plugin.getGraveLogger().logExpireReleased(owner, location);
            if (ownerUuid != null) {
                Bukkit.getPluginManager().callEvent(
                        new GraveExpiredEvent(ownerUuid, grave, GraveActionCause.EXPIRE_DROP, location)
                );
            }
        } else {
            plugin.getGraveLogger().logExpire(owner, location);
            if (ownerUuid != null) {
                Bukkit.getPluginManager().callEvent(
                        new GraveExpiredEvent(ownerUuid, grave, GraveActionCause.EXPIRE_DELETE, location)
                );
            }
        }
    }

    /**
     * Returns null instead of throwing for blank or malformed input, so callers can skip events
     * for unknown owners.
     */
    private UUID parseUuid(String uuid) {
        if (uuid == null || uuid.isBlank()) return null;
        try {
            return UUID.fromString(uuid);
        } catch (IllegalArgumentException exception) {
            return null;
        }
    }

    /**
     * Uses the same rule as handleExpiredGrave, so the removal event and the expiry event report
     * the same cause.
     */
    private GraveActionCause resolveExpireCause(String action) {
        return "DROP".equalsIgnoreCase(action) ? GraveActionCause.EXPIRE_DROP : GraveActionCause.EXPIRE_DELETE;
    }

    /**
     * Drops every stored item at the grave location and puts all XP into one orb, like
     * dropGraveItems, but without the player, logging or removal steps.
     */
    private void releaseExpiredGrave(World world, Location location, Grave grave) {
        for (SavedItem savedItem : grave.getItems()) {
            dropSavedItem(world, location, savedItem);
        }
        for (SavedItem savedItem : grave.getArmorItems()) {
            dropSavedItem(world, location, savedItem);
        }
        if (grave.getOffhandItem() != null) {
            dropSavedItem(world, location, grave.getOffhandItem());
        }
        if (grave.getXp() > 0) {
            ExperienceOrb orb = world.spawn(location, ExperienceOrb.class);
            orb.setExperience(grave.getXp());
        }
    }

    /**
     * The result of a ticket claim. SUCCESS is the only value after which the grave is gone and
     * the ticket stays spent.
     */
    public enum TicketClaimResult {
        SUCCESS,
        NOT_FOUND,
        NO_TICKETS,
        LIMIT_REACHED,
        CLAIM_FAILED
    }

    /**
     * The result of a currency claim or of its precheck. From the precheck, SUCCESS means the
     * claim may proceed; from the claim, it means the grave has been restored and removed.
     */
    public enum PaidClaimResult {
        SUCCESS,
        NOT_FOUND,
        NOT_AVAILABLE,
        LIMIT_REACHED,
        PAYMENT_FAILED,
        CLAIM_FAILED
    }

    /**
     * Names stored in SavedItem.equipmentSlot. Renaming a constant would make graves that are
     * already saved fail valueOf, so their items would be dropped.
     */
    private enum ArmorSlot {
        HELMET,
        CHESTPLATE,
        LEGGINGS,
        BOOTS,
        OFFHAND
    }

}
