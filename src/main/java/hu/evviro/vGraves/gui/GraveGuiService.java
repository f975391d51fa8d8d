/*
 * Builds and opens four chest menus from YAML files: a player's grave list, a single grave's
 * contents, and admin versions of both for a chosen target player. Each open method builds a
 * GuiContext and pages the grave list where needed. It then creates the Gui from the file's title
 * and rows, lays down stored items and configured passive items, and binds action buttons whose
 * clicks call GraveManager and CurrencyHandler and close or reopen menus. Item sections are
 * ordered by priority and filtered by view_requirement strings, which are filled with placeholders
 * and then evaluated by the nested RequirementParser. The four configuration fields are shared
 * state, replaced by reload and read on every open and by isPluginMenuTitle.
 */
package hu.evviro.vGraves.gui;

import com.destroystokyo.paper.profile.PlayerProfile;
import com.destroystokyo.paper.profile.ProfileProperty;

import hu.evviro.vGraves.VGraves;
import hu.evviro.vGraves.api.event.GraveActionCause;
import hu.evviro.vGraves.currency.CurrencyHandler;
import hu.evviro.vGraves.data.Grave;
import hu.evviro.vGraves.data.GraveManager;
import hu.evviro.vGraves.data.SavedItem;
import hu.evviro.vGraves.lang.LangManager;
import hu.evviro.vGraves.libs.triumphgui.builder.item.ItemBuilder;
import hu.evviro.vGraves.libs.triumphgui.guis.Gui;
import hu.evviro.vGraves.libs.triumphgui.guis.GuiItem;
import hu.evviro.vGraves.model.ItemSerializer;
import hu.evviro.vGraves.model.PlaceholderUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import me.arcaniax.hdb.api.HeadDatabaseAPI;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

/**
 * Every menu is rebuilt from scratch on each open, and no Gui object is kept in a field between
 * opens.
 */
public class GraveGuiService {
    /**
     * Action names are compared with each item's "action" key after trimming and lowercasing, so
     * these lowercase constants match config values written in any case, such as "View-Grave".
     */
    private static final String ACTION_VIEW_GRAVE = "view-grave";
    private static final String ACTION_TICKET_USE = "ticket-use";
    private static final String ACTION_PAY_CLAIM = "pay-claim";
    private static final String ACTION_PAY_CLAIM_DISABLED = "pay-claim-disabled";
    private static final String ACTION_GIVE_UP = "give-up";
    private static final String ACTION_INFO = "info";
    private static final String ACTION_DECORATION = "decoration";
    private static final String ACTION_EMPTY_STATE = "empty-state";
    private static final String ACTION_PAGE_NEXT = "page-next";
    private static final String ACTION_PAGE_PREV = "page-prev";

    /**
     * Admin actions are looked up only in the admin menu files; the admin list reuses the plain
     * empty-state action.
     */
    private static final String ACTION_ADMIN_VIEW_GRAVE = "admin-view-grave";
    private static final String ACTION_ADMIN_CLAIM_SELF = "admin-claim-self";
    private static final String ACTION_ADMIN_CLAIM_TARGET = "admin-claim-target";
    private static final String ACTION_ADMIN_DELETE = "admin-delete";
    private static final String ACTION_ADMIN_BACK = "admin-back";
    private static final String ACTION_ADMIN_PAGE_NEXT = "admin-page-next";
    private static final String ACTION_ADMIN_PAGE_PREV = "admin-page-prev";

    /**
     * Matches one brace-delimited token such as {target}; it is used only to cut dynamic parts out
     * of titles, so "Graves of {target}" leaves "Graves of " before trimming.
     */
    private static final Pattern TITLE_PLACEHOLDERS = Pattern.compile("\\{[^}]+}");
    /**
     * Turns text carrying section-sign color codes into an Adventure Component for menu titles.
     */
    private static final LegacyComponentSerializer LEGACY_SERIALIZER = LegacyComponentSerializer.legacySection();

    private final VGraves plugin;
    private final GraveManager graveManager;

    /**
     * Loaded by reload from files under the plugin data folder; a missing file gives an empty
     * configuration, so lookups fall back to their defaults such as the "VGraves" title and 6
     * rows.
     */
    private YamlConfiguration mainGuiCfg;
    private YamlConfiguration viewGuiCfg;
    private YamlConfiguration adminMainGuiCfg;
    private YamlConfiguration adminViewGuiCfg;

    /**
     * reload runs here so the four configuration fields are set before any open method or
     * isPluginMenuTitle reads them.
     */
    public GraveGuiService(VGraves plugin, GraveManager graveManager) {
        this.plugin = plugin;
        this.graveManager = graveManager;
        reload();
    }

    public void reload() {
        mainGuiCfg = loadGuiConfig(plugin.getConfig().getString("menus.main_menu", "guis/main.yml"));
        viewGuiCfg = loadGuiConfig(plugin.getConfig().getString("menus.view_menu", "guis/view.yml"));
        adminMainGuiCfg = loadGuiConfig(plugin.getConfig().getString("menus.admin_main_menu", "guis/admin_main.yml"));
        adminViewGuiCfg = loadGuiConfig(plugin.getConfig().getString("menus.admin_view_menu", "guis/admin_view.yml"));
    }

    /**
     * Starts at page 0; the private overload clamps any requested page into the valid range.
     */
    public void openMainMenu(Player player) {
        openMainMenu(player, 0);
    }

    private void openMainMenu(Player player, int page) {
        // The page count is unknown until the entry slots are read, so the context starts with 1
        // page; a view_requirement on the view-grave item that uses {pages} sees 1 during this
        // lookup.
        GuiContext context = GuiContext.player(player, page, 1);
        List<Grave> graves = graveManager.getPlayerGraves(player.getUniqueId());
        ConfigurationSection graveEntrySection = findFirstItemByAction(mainGuiCfg, ACTION_VIEW_GRAVE, context, null);
        // Only the first matching view-grave item defines the entry slots; if none matches, the
        // slot list is empty and paginate falls back to a page size of 1.
        List<Integer> graveSlots = getConfiguredSlots(graveEntrySection);
        // The page size equals the number of configured entry slots, e.g. 7 graves and slots
        // "10-16" give a single page of 7.
        PageSlice<Grave> slice = paginate(graves, graveSlots.size(), page);
        // Rebuilds the context with the clamped page and real total so {page} and {pages} show
        // true values, e.g. a requested page index 5 with 2 pages displays page 2 of 2.
        context = context.withPages(slice.page(), slice.totalPages());

        Gui gui = createGui(mainGuiCfg, context, null);
        // Every click in the menu is cancelled by default so items cannot be moved in or out of
        // it.
        gui.setDefaultClickAction(event -> event.setCancelled(true));
        // Entry, empty-state and paging items are left out here because they are placed below with
        // their own handlers; including them would add cancelled copies and let them claim slots
        // ahead of other passive items.
        placePassiveItems(gui, mainGuiCfg, context, null, Set.of(ACTION_VIEW_GRAVE, ACTION_EMPTY_STATE, ACTION_PAGE_NEXT, ACTION_PAGE_PREV));
        placeGraveEntries(gui, mainGuiCfg, context, slice.entries(), graveSlots, grave -> openViewMenu(player, grave));
        // The empty-state item shows only when the player has no graves at all; otherwise paging
        // buttons may appear.
        if (graves.isEmpty()) {
            placeActionItem(gui, mainGuiCfg, ACTION_EMPTY_STATE, context, null, event -> event.setCancelled(true));
        } else {
            // Each paging button reopens the menu at the neighbouring page, so the grave list is
            // read again from GraveManager on every page change.
            placePagingButtons(gui, mainGuiCfg, context, ACTION_PAGE_PREV, ACTION_PAGE_NEXT,
                    () -> openMainMenu(player, slice.page() - 1),
                    () -> openMainMenu(player, slice.page() + 1),
                    slice.hasPrevious(), slice.hasNext());
        }
        gui.open(player);
    }

    public void openViewMenu(Player player, Grave grave) {
        // The view menu has no pagination, so the context is fixed at page 1 of 1.
        GuiContext context = GuiContext.player(player, 0, 1);
        Gui gui = createGui(viewGuiCfg, context, grave);
        gui.setDefaultClickAction(event -> event.setCancelled(true));
        // Reserved slots are the armor slots, the offhand slot and the slots of every configured
        // item except the claim and give-up buttons, so stored items are not placed over
        // decoration.
        Set<Integer> reservedSlots = getReservedSlots(viewGuiCfg, Set.of(ACTION_TICKET_USE, ACTION_PAY_CLAIM, ACTION_PAY_CLAIM_DISABLED, ACTION_GIVE_UP));
        // Order matters: stored items go in first so they can keep their saved slots, then armor
        // and offhand, then passive and action items; a later setItem replaces whatever an earlier
        // step put in the same slot.
        placeStoredInventory(gui, grave, reservedSlots);
        placeArmor(gui, viewGuiCfg, grave);
        placeOffhand(gui, viewGuiCfg, grave);
        placePassiveItems(gui, viewGuiCfg, context, grave, Set.of(ACTION_TICKET_USE, ACTION_PAY_CLAIM, ACTION_PAY_CLAIM_DISABLED, ACTION_GIVE_UP));
        placeActionItem(gui, viewGuiCfg, ACTION_GIVE_UP, context, grave, event -> handleGiveUp(player, grave));
        // Chooses between the paid and the disabled pay button from the grave's price.
        placePayClaimAction(gui, context, grave, player);
        placeActionItem(gui, viewGuiCfg, ACTION_TICKET_USE, context, grave, event -> handleTicketClaim(player, grave));
        // With debug enabled, logs how many main, armor and offhand entries the grave holds,
        // counted before deserialization, so entries that fail to load are still counted.
        if (plugin.getConfig().getBoolean("debug.enabled", false)) {
            plugin.getLogger().info("[DEBUG] Opening grave GUI " + grave.getId()
                    + " main=" + grave.getItems().size()
                    + " armor=" + grave.getArmorItems().size()
                    + " offhand=" + (grave.getOffhandItem() == null ? 0 : 1));
        }
        gui.open(player);
    }

    /**
     * Admin list of another player's graves, starting at page 0.
     */
    public void openAdminMainMenu(Player admin, OfflinePlayer target) {
        openAdminMainMenu(admin, target, 0);
    }

    public void openAdminMainMenu(Player admin, OfflinePlayer target, int page) {
        // The admin context carries the target's UUID and name, so {target} placeholders show the
        // inspected player rather than the admin.
        GuiContext context = GuiContext.admin(admin, target, page, 1);
        // Graves are read for the target, not for the admin viewing them.
        List<Grave> graves = graveManager.getPlayerGraves(target.getUniqueId());
        ConfigurationSection graveEntrySection = findFirstItemByAction(adminMainGuiCfg, ACTION_ADMIN_VIEW_GRAVE, context, null);
        List<Integer> graveSlots = getConfiguredSlots(graveEntrySection);
        PageSlice<Grave> slice = paginate(graves, graveSlots.size(), page);
        context = context.withPages(slice.page(), slice.totalPages());

        Gui gui = createGui(adminMainGuiCfg, context, null);
        gui.setDefaultClickAction(event -> event.setCancelled(true));
        placePassiveItems(gui, adminMainGuiCfg, context, null, Set.of(ACTION_ADMIN_VIEW_GRAVE, ACTION_EMPTY_STATE, ACTION_ADMIN_PAGE_NEXT, ACTION_ADMIN_PAGE_PREV));
        // Clicking an entry opens the admin view of that grave for the same target.
        placeGraveEntries(gui, adminMainGuiCfg, context, slice.entries(), graveSlots, grave -> openAdminViewMenu(admin, target, grave));
        if (graves.isEmpty()) {
            placeActionItem(gui, adminMainGuiCfg, ACTION_EMPTY_STATE, context, null, event -> event.setCancelled(true));
        } else {
            // Paging reopens the admin list for the same target at the neighbouring page.
            placePagingButtons(gui, adminMainGuiCfg, context, ACTION_ADMIN_PAGE_PREV, ACTION_ADMIN_PAGE_NEXT,
                    () -> openAdminMainMenu(admin, target, slice.page() - 1),
                    () -> openAdminMainMenu(admin, target, slice.page() + 1),
                    slice.hasPrevious(), slice.hasNext());
        }
        gui.open(admin);
    }

    public void openAdminViewMenu(Player admin, OfflinePlayer target, Grave grave) {
        GuiContext context = GuiContext.admin(admin, target, 0, 1);
        Gui gui = createGui(adminViewGuiCfg, context, grave);
        gui.setDefaultClickAction(event -> event.setCancelled(true));
        // Same reservation rule as the player view, with the four admin buttons left unreserved
        // instead.
        Set<Integer> reservedSlots = getReservedSlots(adminViewGuiCfg, Set.of(ACTION_ADMIN_CLAIM_SELF, ACTION_ADMIN_CLAIM_TARGET, ACTION_ADMIN_DELETE, ACTION_ADMIN_BACK));
        placeStoredInventory(gui, grave, reservedSlots);
        placeArmor(gui, adminViewGuiCfg, grave);
        placeOffhand(gui, adminViewGuiCfg, grave);
        placePassiveItems(gui, adminViewGuiCfg, context, grave, Set.of(ACTION_ADMIN_CLAIM_SELF, ACTION_ADMIN_CLAIM_TARGET, ACTION_ADMIN_DELETE, ACTION_ADMIN_BACK));
        // Back returns to the first page of the admin list, not the page the admin came from.
        placeActionItem(gui, adminViewGuiCfg, ACTION_ADMIN_BACK, context, grave, event -> openAdminMainMenu(admin, target));
        // Each admin button checks its own permission when clicked, not when the menu opens.
        placeActionItem(gui, adminViewGuiCfg, ACTION_ADMIN_DELETE, context, grave, event -> handleAdminDelete(admin, target, grave));
        placeActionItem(gui, adminViewGuiCfg, ACTION_ADMIN_CLAIM_SELF, context, grave, event -> handleAdminClaimSelf(admin, target, grave));
        placeActionItem(gui, adminViewGuiCfg, ACTION_ADMIN_CLAIM_TARGET, context, grave, event -> handleAdminClaimTarget(admin, target, grave));
        if (plugin.getConfig().getBoolean("debug.enabled", false)) {
            plugin.getLogger().info("[DEBUG] Opening admin grave GUI " + grave.getId()
                    + " target=" + displayName(target)
                    + " main=" + grave.getItems().size()
                    + " armor=" + grave.getArmorItems().size()
                    + " offhand=" + (grave.getOffhandItem() == null ? 0 : 1));
        }
        gui.open(admin);
    }

    /**
     * Returns true when the plain title contains any non-blank static fragment of a configured
     * title or the word VGraves. Example: with a view title "Grave of {target}" the fragment is
     * "Grave of", so an incoming "Grave of Steve" matches. Matching is by substring only.
     */
    public boolean isPluginMenuTitle(String title) {
        String plainTitle = stripColors(title);
        for (String fragment : getKnownTitleFragments()) {
            if (!fragment.isBlank() && plainTitle.contains(fragment)) {
                return true;
            }
        }
        return false;
    }

    private YamlConfiguration loadGuiConfig(String relativePath) {
        // The path is resolved relative to the plugin data folder.
        File file = new File(plugin.getDataFolder(), relativePath);
        return YamlConfiguration.loadConfiguration(file);
    }

    /**
     * The title is filled with context placeholders, plus grave placeholders when a grave is
     * given; rows default to 6 when the key is missing.
     */
    private Gui createGui(YamlConfiguration config, GuiContext context, Grave grave) {
        String title = applyContext(config.getString("title", "VGraves"), context, grave, Map.of());
        return Gui.gui()
                .title(component(title))
                .rows(config.getInt("rows", 6))
                .create();
    }

    private void placeGraveEntries(Gui gui, YamlConfiguration config, GuiContext context, List<Grave> graves, List<Integer> graveSlots, Consumer<Grave> clickHandler) {
        // The entry section is looked up again, with the admin or player entry action picked from
        // the context's mode and no grave.
        ConfigurationSection graveEntrySection = findFirstItemByAction(config, context.adminMode() ? ACTION_ADMIN_VIEW_GRAVE : ACTION_VIEW_GRAVE, context, null);
        // Nothing is placed when no entry item matches or the page holds no graves.
        if (graveEntrySection == null || graves.isEmpty()) {
            return;
        }

        // Newest graves first
        List<Grave> sortedGraves = new ArrayList<>(graves);
        // The sort reorders only the page slice passed in, copied first so the list from
        // GraveManager is left untouched; which graves land on which page follows that list's own
        // order.
        sortedGraves.sort(Comparator.comparing(Grave::getCreatedAt).reversed());

        // The limit guards the last page, where fewer graves than slots may remain.
        int limit = Math.min(graveSlots.size(), sortedGraves.size());
        for (int index = 0; index < limit; index++) {
            Grave grave = sortedGraves.get(index);
            Map<String, String> replacements = new HashMap<>(context.replacements());
            // {index} is the one-based position on the current page, so the first slot shows 1 on
            // every page.
            replacements.put("{index}", String.valueOf(index + 1));
            // Each item's handler captures its own grave, so a click acts on the grave shown in
            // that slot.
            GuiItem guiItem = buildConfiguredGuiItem(graveEntrySection, context, grave, replacements, event -> clickHandler.accept(grave));
            // The i-th configured slot receives the i-th grave, so the order of "slot" and "slots"
            // in the config sets the layout.
            setGuiItemInSlots(gui, guiItem, Collections.singletonList(graveSlots.get(index)));
        }
    }

    /**
     * A button is placed only when its direction exists; on the first or last page that slot stays
     * empty unless another passive item uses it, since passive placement skips paging actions.
     */
    private void placePagingButtons(Gui gui, YamlConfiguration config, GuiContext context, String previousAction, String nextAction,
                                    Runnable previousHandler, Runnable nextHandler, boolean hasPrevious, boolean hasNext) {
        if (hasPrevious) {
            placeActionItem(gui, config, previousAction, context, null, event -> previousHandler.run());
        }
        if (hasNext) {
            placeActionItem(gui, config, nextAction, context, null, event -> nextHandler.run());
        }
    }

    /**
     * Places every configured item whose action is not excluded and whose view_requirement passes,
     * with all clicks on it cancelled.
     */
    private void placePassiveItems(Gui gui, YamlConfiguration config, GuiContext context, Grave grave, Set<String> excludedActions) {
        ConfigurationSection itemsSection = config.getConfigurationSection("items");
        if (itemsSection == null) {
            return;
        }

        // The first matching item (by priority) claims its slots; later items that overlap are skipped
        Set<Integer> occupiedSlots = new HashSet<>();
        for (ConfigurationSection section : getSortedItemSections(itemsSection)) {
            String action = normalizeAction(section.getString("action"));
            // Items with no action are never skipped by this check, so pure decoration is always
            // considered.
            if (!action.isEmpty() && excludedActions.contains(action)) {
                continue;
            }
            // In the list menus grave is null, so grave placeholders in a requirement stay as
            // unresolved text.
            if (!matchesViewRequirement(section, context, grave)) {
                continue;
            }
            List<Integer> slots = getConfiguredSlots(section);
            // An item is skipped as a whole when any of its slots is taken, e.g. a priority 1
            // border on slots 0-8 blocks a priority 5 item on slots 4 and 20, which then appears
            // in neither.
            if (slots.stream().anyMatch(occupiedSlots::contains)) {
                continue;
            }

            // Passive items get only the context placeholders, without a per-entry {index}.
            GuiItem guiItem = buildConfiguredGuiItem(section, context, grave, context.replacements(), event -> event.setCancelled(true));
            setGuiItemInSlots(gui, guiItem, slots);
            occupiedSlots.addAll(slots);
        }
    }

    /**
     * Places the first item for this action that passes its view_requirement, so a config can
     * offer alternatives for one action, e.g. two give-up items with opposite requirements. When
     * none qualifies the button is absent and its handler can never fire.
     */
    private void placeActionItem(Gui gui, YamlConfiguration config, String actionName, GuiContext context, Grave grave, Consumer<InventoryClickEvent> action) {
        ConfigurationSection section = findFirstItemByAction(config, actionName, context, grave);
        if (section == null) {
            return;
        }

        GuiItem guiItem = buildConfiguredGuiItem(section, context, grave, context.replacements(), action);
        setGuiItemInSlots(gui, guiItem, getConfiguredSlots(section));
    }

    /**
     * Returns the first section in priority order whose normalized action matches and whose
     * view_requirement passes, or null when the config, its items section or a match is missing.
     */
    private ConfigurationSection findFirstItemByAction(YamlConfiguration config, String actionName, GuiContext context, Grave grave) {
        if (config == null) {
            return null;
        }
        ConfigurationSection itemsSection = config.getConfigurationSection("items");
        if (itemsSection == null) {
            return null;
        }

        String normalizedAction = normalizeAction(actionName);
        for (ConfigurationSection section : getSortedItemSections(itemsSection)) {
            if (normalizeAction(section.getString("action")).equals(normalizedAction) && matchesViewRequirement(section, context, grave)) {
                return section;
            }
        }
        return null;
    }

    /**
     * Lists the direct child sections of items, ignoring scalar keys, sorted by priority
     * ascending; items without priority sort last, and List.sort is stable so ties keep the order
     * getKeys returns.
     */
    private List<ConfigurationSection> getSortedItemSections(ConfigurationSection itemsSection) {
        List<ConfigurationSection> sections = new ArrayList<>();
        for (String itemName : itemsSection.getKeys(false)) {
            ConfigurationSection section = itemsSection.getConfigurationSection(itemName);
            if (section != null) {
                sections.add(section);
            }
        }
        sections.sort(Comparator.comparingInt(section -> section.getInt("priority", Integer.MAX_VALUE)));
        return sections;
    }

    /**
     * A missing or blank requirement passes. Example: "{price_available} == true" on a grave
     * priced 100 resolves to "true == true" and passes. A parse error logs a warning and hides the
     * item instead of failing the whole menu.
     */
    private boolean matchesViewRequirement(ConfigurationSection section, GuiContext context, Grave grave) {
        String requirement = section.getString("view_requirement");
        if (requirement == null || requirement.isBlank()) {
            return true;
        }
        String resolved = applyContext(requirement, context, grave, context.replacements()).trim();
        try {
            return new RequirementParser(resolved).parse();
        } catch (IllegalArgumentException exception) {
            plugin.getLogger().warning("[VGraves] Invalid view_requirement '" + requirement + "' resolved as '" + resolved + "': " + exception.getMessage());
            return false;
        }
    }

    /**
     * Uses the same truthiness rules as a bare text operand in a requirement.
     */
    private boolean evaluateRequirementValue(String resolved) {
        return interpretBoolean(resolved);
    }

    /**
     * Adapts the Consumer into the library's click action; the ItemStack is built fresh on each
     * call.
     */
    private GuiItem buildConfiguredGuiItem(ConfigurationSection section, GuiContext context, Grave grave, Map<String, String> replacements, Consumer<InventoryClickEvent> action) {
        ItemStack itemStack = buildItemStack(section, context, grave, replacements);
        return ItemBuilder.from(itemStack).asGuiItem(event -> action.accept(event));
    }

    /**
     * Out-of-range slots are skipped without error, e.g. slot 54 in a 6-row menu whose slots run 0
     * to 53.
     */
    private void setGuiItemInSlots(Gui gui, GuiItem guiItem, List<Integer> slots) {
        for (int slot : slots) {
            if (slot >= 0 && slot < gui.getInventory().getSize()) {
                gui.setItem(slot, guiItem);
            }
        }
    }

    /**
     * Items that fail to deserialize or are air are skipped. When no free slot remains,
     * findNextFreeSlot returns -1 and the item is not shown; the grave data is not changed here.
     */
    private void placeStoredInventory(Gui gui, Grave grave, Set<Integer> reservedSlots) {
        for (SavedItem savedItem : grave.getItems()) {
            ItemStack item = deserializeItem(savedItem);
            if (item == null || item.getType().isAir()) {
                continue;
            }
            // Keep the original slot when possible, otherwise fall back to the next free one
            int targetSlot = savedItem.getInventorySlot() == null ? -1 : savedItem.getInventorySlot();
            // A missing saved slot has become -1 and so always takes the fallback, as do slots
            // outside the menu, reserved slots and slots already filled by an earlier stored item,
            // e.g. a saved slot that is reserved for armor moves to the first free slot.
            if (targetSlot < 0 || targetSlot >= gui.getInventory().getSize() || reservedSlots.contains(targetSlot) || gui.getGuiItem(targetSlot) != null) {
                targetSlot = findNextFreeSlot(gui, reservedSlots);
            }
            if (targetSlot >= 0) {
                // Stored items are display-only; clicks are cancelled and claiming goes through
                // the action buttons.
                gui.setItem(targetSlot, ItemBuilder.from(item).asGuiItem(event -> event.setCancelled(true)));
            }
        }
    }

    /**
     * Armor pieces are keyed by their saved equipment slot name in upper case; only BOOTS,
     * LEGGINGS, CHESTPLATE and HELMET are read, and a later entry with the same name replaces an
     * earlier one.
     */
    private void placeArmor(Gui gui, YamlConfiguration config, Grave grave) {
        List<Integer> armorSlots = config.getIntegerList("content.armor_slots");
        Map<String, ItemStack> equipped = new HashMap<>();
        for (SavedItem savedItem : grave.getArmorItems()) {
            ItemStack item = deserializeItem(savedItem);
            if (item == null || item.getType().isAir() || savedItem.getEquipmentSlot() == null) {
                continue;
            }
            equipped.put(savedItem.getEquipmentSlot().toUpperCase(Locale.ROOT), item);
        }

        // Configured armor slots are filled boots first, helmet last
        ItemStack[] armorOrder = new ItemStack[]{
                equipped.getOrDefault("BOOTS", new ItemStack(Material.AIR)),
                equipped.getOrDefault("LEGGINGS", new ItemStack(Material.AIR)),
                equipped.getOrDefault("CHESTPLATE", new ItemStack(Material.AIR)),
                equipped.getOrDefault("HELMET", new ItemStack(Material.AIR))
        };
        // Pieces map to configured slots by position, so with armor_slots [45, 46] only boots and
        // leggings are shown; missing pieces are placed as air.
        for (int index = 0; index < armorOrder.length && index < armorSlots.size(); index++) {
            int slot = armorSlots.get(index);
            if (slot >= 0 && slot < gui.getInventory().getSize()) {
                gui.setItem(slot, ItemBuilder.from(armorOrder[index]).asGuiItem(event -> event.setCancelled(true)));
            }
        }
    }

    private void placeOffhand(Gui gui, YamlConfiguration config, Grave grave) {
        // Defaults to 49, the same default getReservedSlots uses, so the reserved and the filled
        // offhand slot stay aligned when the key is missing.
        int slot = config.getInt("content.offhand_slot", 49);
        if (slot < 0 || slot >= gui.getInventory().getSize()) {
            return;
        }
        // deserializeItem returns null for a missing offhand, so nothing is placed then.
        ItemStack offhand = deserializeItem(grave.getOffhandItem());
        if (offhand != null && !offhand.getType().isAir()) {
            gui.setItem(slot, ItemBuilder.from(offhand).asGuiItem(event -> event.setCancelled(true)));
        }
    }

    /**
     * The menu is closed before the drop; the boolean from dropGraveItems only picks which message
     * the player gets.
     */
    private void handleGiveUp(Player player, Grave grave) {
        player.closeInventory();
        boolean success = graveManager.dropGraveItems(player.getUniqueId(), grave.getId(), player);
        player.sendMessage(success ? plugin.getLang().translateMessage("grave_give_up") : plugin.getLang().translateMessage("failed_give_up"));
    }

    /**
     * Runs a precheck, then checks price and balance, then withdraws and claims inside the
     * withdraw callback. The price is read once into a local, so any refund deposits exactly the
     * amount that was charged.
     */
    private void handlePaidClaim(Player player, Grave grave) {
        CurrencyHandler currencyHandler = plugin.getCurrencyHandler();
        GraveManager.PaidClaimResult precheck = graveManager.precheckCurrencyClaim(player.getUniqueId(), grave.getId(), player);
        switch (precheck) {
            case NOT_AVAILABLE -> {
                player.sendMessage(plugin.getLang().translateMessage("currency_claim_disabled"));
                return;
            }
            // A limit result returns without a message from this method.
            case LIMIT_REACHED -> {
                return;
            }
            case NOT_FOUND, CLAIM_FAILED -> {
                player.sendMessage(plugin.getLang().translateMessage("claim_failed"));
                return;
            }
            case PAYMENT_FAILED -> {
                player.sendMessage(plugin.getLang().translateMessage("payment_failed"));
                return;
            }
            // Any other result, such as SUCCESS, goes on to the payment step.
            default -> {
            }
        }

        long price = grave.getPrice();
        // A negative price marks paid claiming as off for this grave, so it gets the same message
        // as a disabled currency claim.
        if (price < 0L) {
            player.sendMessage(plugin.getLang().translateMessage("currency_claim_disabled"));
        } else if (!currencyHandler.hasEnough(player, price)) {
            player.sendMessage(plugin.getLang().translateMessage("claim_fail_currency")
                    .replace("{price}", String.valueOf(price))
                    .replace("{currency}", currencyHandler.getCurrencyName()));
        } else {
            // The menu closes before the withdrawal, whose outcome arrives through the callback.
            player.closeInventory();
            currencyHandler.withdraw(player, price, withdrawn -> {
                if (!withdrawn) {
                    player.sendMessage(plugin.getLang().translateMessage("payment_failed"));
                    return;
                }

                // Refund the payment when the claim itself does not go through
                GraveManager.PaidClaimResult result = graveManager.claimGraveWithCurrency(player.getUniqueId(), grave.getId(), player, currencyHandler);
                // Results other than SUCCESS and PAYMENT_FAILED give the withdrawn price back
                // through deposit, with their messages sent from the deposit callback; the limit
                // case refunds without a message.
                switch (result) {
                    case SUCCESS -> player.sendMessage(plugin.getLang().translateMessage("claim_success"));
                    case NOT_AVAILABLE -> currencyHandler.deposit(player, price, refunded -> player.sendMessage(plugin.getLang().translateMessage("currency_claim_disabled")));
                    case LIMIT_REACHED -> currencyHandler.deposit(player, price, refunded -> {});
                    case NOT_FOUND, CLAIM_FAILED -> currencyHandler.deposit(player, price, refunded -> player.sendMessage(plugin.getLang().translateMessage("claim_failed")));
                    case PAYMENT_FAILED -> player.sendMessage(plugin.getLang().translateMessage("payment_failed"));
                }
            });
        }
    }

    private void handleTicketClaim(Player player, Grave grave) {
        // The ticket count is checked before the menu closes so a player with none keeps it open;
        // claimGraveWithTicket can still report NO_TICKETS, handled below.
        if (graveManager.loadPlayerData(player.getUniqueId()).getTickets() <= 0) {
            player.sendMessage(plugin.getLang().translateMessage("claim_fail_ticket"));
            return;
        }

        player.closeInventory();
        GraveManager.TicketClaimResult result = graveManager.claimGraveWithTicket(player.getUniqueId(), grave.getId(), player);
        // Maps each ticket claim result to its message key; the menu is already closed at this
        // point.
        switch (result) {
            case SUCCESS -> player.sendMessage(plugin.getLang().translateMessage("claim_ticket_success"));
            case NO_TICKETS -> player.sendMessage(plugin.getLang().translateMessage("claim_fail_ticket"));
            case NOT_FOUND, CLAIM_FAILED -> player.sendMessage(plugin.getLang().translateMessage("claim_ticket_fail"));
        }
    }

    private void handleAdminDelete(Player admin, OfflinePlayer target, Grave grave) {
        // A denial keeps the menu open and only sends a message.
        if (!admin.hasPermission("vgraves.admin.graves.delete")) {
            admin.sendMessage(plugin.getLang().translateMessage("commands.admin.no_permission"));
            return;
        }

        admin.closeInventory();
        // The removal is recorded with the ADMIN_DELETE cause; a false result is reported as
        // grave_not_found.
        boolean success = graveManager.removeGrave(target.getUniqueId(), grave.getId(), GraveActionCause.ADMIN_DELETE);
        admin.sendMessage(success
                ? plugin.getLang().translateMessage("commands.admin.grave_deleted").replace("{player}", displayName(target)).replace("{grave_id}", grave.getId())
                : plugin.getLang().translateMessage("grave_not_found"));
    }

    private void handleAdminClaimSelf(Player admin, OfflinePlayer target, Grave grave) {
        if (!admin.hasPermission("vgraves.admin.graves.claim.self")) {
            admin.sendMessage(plugin.getLang().translateMessage("commands.admin.no_permission"));
            return;
        }

        admin.closeInventory();
        // The admin receives the claim, and the fourth argument comes from
        // shouldConsumeAdminSelfClaim, while the target variant passes true.
        boolean success = graveManager.forceClaimGrave(target.getUniqueId(), grave.getId(), admin, graveManager.shouldConsumeAdminSelfClaim());
        admin.sendMessage(success
                ? plugin.getLang().translateMessage("commands.admin.grave_claimed_self").replace("{player}", displayName(target)).replace("{grave_id}", grave.getId())
                : plugin.getLang().translateMessage("grave_not_found"));
    }

    /**
     * The button variant is chosen from the price when the menu opens, and the price is checked
     * again on click, so a grave whose price turns negative while the menu is open still gets the
     * disabled message.
     */
    private void placePayClaimAction(Gui gui, GuiContext context, Grave grave, Player player) {
        String action = grave.getPrice() < 0 ? ACTION_PAY_CLAIM_DISABLED : ACTION_PAY_CLAIM;
        placeActionItem(gui, viewGuiCfg, action, context, grave, event -> {
            if (grave.getPrice() < 0) {
                event.setCancelled(true);
                player.sendMessage(plugin.getLang().translateMessage("currency_claim_disabled"));
            } else {
                handlePaidClaim(player, grave);
            }
        });
    }

    /**
     * The target must be online because forceClaimGrave is given the online Player instance; an
     * offline target only produces a message to the admin, and the menu stays open.
     */
    private void handleAdminClaimTarget(Player admin, OfflinePlayer target, Grave grave) {
        if (!admin.hasPermission("vgraves.admin.graves.claim.target")) {
            admin.sendMessage(plugin.getLang().translateMessage("commands.admin.no_permission"));
            return;
        }

        Player onlineTarget = Bukkit.getPlayer(target.getUniqueId());
        if (onlineTarget == null) {
            admin.sendMessage(plugin.getLang().translateMessage("commands.admin.target_not_online").replace("{player}", displayName(target)));
            return;
        }

        admin.closeInventory();
        // Unlike the self claim, this passes true as the fourth argument; on success both the
        // admin and the target are told.
        boolean success = graveManager.forceClaimGrave(target.getUniqueId(), grave.getId(), onlineTarget, true);
        if (success) {
            admin.sendMessage(plugin.getLang().translateMessage("commands.admin.grave_claimed_target").replace("{player}", onlineTarget.getName()).replace("{grave_id}", grave.getId()));
            onlineTarget.sendMessage(plugin.getLang().translateMessage("commands.admin.target_grave_claimed").replace("{grave_id}", grave.getId()));
        } else {
            admin.sendMessage(plugin.getLang().translateMessage("grave_not_found"));
        }
    }

    /**
     * Every configured item counts except the ignored actions, with no view_requirement or
     * priority check, so an item hidden by its requirement still keeps stored items out of its
     * slots. Armor slots and the offhand slot are always added.
     */
    private Set<Integer> getReservedSlots(YamlConfiguration config, Set<String> ignoredActions) {
        Set<Integer> reservedSlots = new HashSet<>();
        reservedSlots.addAll(config.getIntegerList("content.armor_slots"));
        reservedSlots.add(config.getInt("content.offhand_slot", 49));

        ConfigurationSection itemsSection = config.getConfigurationSection("items");
        if (itemsSection == null) {
            return reservedSlots;
        }

        for (String itemName : itemsSection.getKeys(false)) {
            ConfigurationSection section = itemsSection.getConfigurationSection(itemName);
            if (section == null) {
                continue;
            }
            String action = normalizeAction(section.getString("action"));
            if (ignoredActions.contains(action)) {
                continue;
            }
            reservedSlots.addAll(getConfiguredSlots(section));
        }
        return reservedSlots;
    }

    /**
     * Scans from slot 0 upward and returns the lowest slot that is not reserved and holds nothing,
     * or -1 when none qualifies. Example: reserved slots 0-8 and a stored item already in 9 give
     * 10.
     */
    private int findNextFreeSlot(Gui gui, Set<Integer> reservedSlots) {
        for (int slot = 0; slot < gui.getInventory().getSize(); slot++) {
            if (reservedSlots.contains(slot)) {
                continue;
            }
            ItemStack current = gui.getInventory().getItem(slot);
            // Items set before the menu opens are only in the GUI's item map, not yet in its inventory.
            if ((current == null || current.getType().isAir()) && gui.getGuiItem(slot) == null) {
                return slot;
            }
        }
        return -1;
    }

    /**
     * Null, blank or undecodable data all yield null, so a broken entry is left out of the menu
     * instead of stopping it; any exception from ItemSerializer is swallowed.
     */
    private ItemStack deserializeItem(SavedItem savedItem) {
        if (savedItem == null || savedItem.getItemBase64() == null || savedItem.getItemBase64().isBlank()) {
            return null;
        }
        try {
            return ItemSerializer.itemFromBase64(savedItem.getItemBase64());
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Material text is filled with placeholders before parsing so it can depend on the viewer or
     * grave. The amount is clamped to 1..64, so 0 becomes 1 and 100 becomes 64.
     */
    private ItemStack buildItemStack(ConfigurationSection section, GuiContext context, Grave grave, Map<String, String> replacements) {
        String materialValue = applyContext(section.getString("material", "STONE"), context, grave, replacements);
        Material material = parseMaterial(materialValue, context.viewer());
        ItemStack item = createConfiguredBaseItem(section, materialValue, material, context, grave, replacements);
        int amount = resolveInt(section, "amount", context, grave, replacements, 1);
        item.setAmount(Math.max(1, Math.min(64, amount)));

        ItemMeta meta = item.getItemMeta();
        // Air has no ItemMeta, so an air item returns here with only its amount set.
        if (meta == null) {
            return item;
        }

        String displayName = section.getString("display_name");
        if (displayName != null) {
            // Names and lore lines are filled with placeholders and then passed through
            // LangManager.formatMessage.
            meta.setDisplayName(LangManager.formatMessage(applyContext(displayName, context, grave, replacements)));
        }

        List<String> lore = section.getStringList("lore");
        if (!lore.isEmpty()) {
            meta.setLore(lore.stream()
                    .map(line -> LangManager.formatMessage(applyContext(line, context, grave, replacements)))
                    .collect(Collectors.toList()));
        }

        // Model data of 0 or less, including the default, leaves the item unchanged; damage
        // applies only when it is 0 or more and the meta supports damage.
        int modelData = resolveInt(section, "model_data", context, grave, replacements, 0);
        if (modelData > 0) {
            meta.setCustomModelData(modelData);
        }

        int damage = resolveInt(section, "damage", context, grave, replacements, -1);
        if (damage >= 0 && meta instanceof Damageable damageable) {
            damageable.setDamage(damage);
        }

        // Flag names match in any case, and unknown names are ignored.
        for (String itemFlag : section.getStringList("item_flags")) {
            try {
                meta.addItemFlags(ItemFlag.valueOf(itemFlag.toUpperCase(Locale.ROOT)));
            } catch (IllegalArgumentException ignored) {
            }
        }

        item.setItemMeta(meta);
        ItemBuilder builder = ItemBuilder.from(item);
        // Glint and enchantments are applied through ItemBuilder after the meta has been stored on
        // the item.
        if (section.getBoolean("enchantment_glint_override", false)) {
            builder.glow();
        }

        // Entries use the form "ENCHANTMENT;level"
        for (String enchantmentLine : section.getStringList("enchantments")) {
            // Entries that do not split into exactly two parts, name an unknown enchantment or
            // carry a non-numeric level are skipped, e.g. "SHARPNESS" or "SHARPNESS;five". The
            // true argument lets levels exceed the enchantment's normal maximum.
            String[] parts = enchantmentLine.split(";");
            if (parts.length != 2) {
                continue;
            }
            Enchantment enchantment = Enchantment.getByName(parts[0].toUpperCase(Locale.ROOT));
            if (enchantment == null) {
                continue;
            }
            try {
                builder.enchant(enchantment, Integer.parseInt(parts[1]), true);
            } catch (NumberFormatException ignored) {
            }
        }

        return builder.build();
    }

    /**
     * Picks the base item in order: a copy of the viewer's held or worn item, then a HeadDatabase
     * head, then a new stack of the parsed material with an optional head texture. The first two
     * ignore the parsed material.
     */
    private ItemStack createConfiguredBaseItem(ConfigurationSection section, String materialValue, Material material, GuiContext context, Grave grave, Map<String, String> replacements) {
        ItemStack specialItem = resolveSpecialItem(materialValue, context.viewer());
        if (specialItem != null) {
            return specialItem;
        }

        if (isHeadDatabaseMaterial(materialValue)) {
            return resolveHeadDatabaseItem(materialValue);
        }

        ItemStack item = new ItemStack(material);
        // Either check suffices, so a PLAYER_WALL_HEAD name still gets a texture if the resulting
        // meta is a skull meta.
        if (isPlayerHead(material) || isPlayerHead(materialValue)) {
            applyHeadTexture(section, item, context, grave, replacements);
        }
        return item;
    }

    /**
     * Null becomes STONE. Aliases and special names are handled first, then the exact enum name,
     * then Material.matchMaterial, which also accepts forms like "minecraft:diamond"; anything
     * unknown falls back to STONE.
     */
    private Material parseMaterial(String materialValue, Player viewer) {
        String normalized = materialValue == null ? "STONE" : materialValue.trim();
        String upper = normalized.toUpperCase(Locale.ROOT);

        if (upper.equals("AIR")) {
            return Material.AIR;
        }

        if (upper.equals("WATER_BOTTLE")) {
            return Material.POTION;
        }

        // HeadDatabase materials report PLAYER_HEAD here, although createConfiguredBaseItem builds
        // them separately.
        if (upper.startsWith("HDB-")) {
            return Material.PLAYER_HEAD;
        }

        if (upper.equals("MAIN_HAND")
                || upper.equals("OFF_HAND")
                || upper.equals("ARMOR_HELMET")
                || upper.equals("ARMOR_CHESTPLATE")
                || upper.equals("ARMOR_LEGGINGS")
                || upper.equals("ARMOR_BOOTS")) {
            // For held or worn names the type of the viewer's actual item is returned, or AIR when
            // there is no viewer.
            ItemStack item = resolveSpecialItem(normalized, viewer);
            return item == null ? Material.AIR : item.getType();
        }

        try {
            return Material.valueOf(upper);
        } catch (IllegalArgumentException ignored) {
        }

        // The false argument leaves legacy material names out of the match.
        Material material = Material.matchMaterial(normalized, false);
        return material == null ? Material.STONE : material;
    }

    // Copies an item the viewer is currently holding or wearing
    private ItemStack resolveSpecialItem(String materialValue, Player viewer) {
        // Returns null for any other name or without a viewer, which tells
        // createConfiguredBaseItem to try the next kind of base item; names match in any case.
        if (materialValue == null || viewer == null) {
            return null;
        }

        return switch (materialValue.trim().toLowerCase(Locale.ROOT)) {
            // The copy keeps later changes to the menu item, such as amount or lore, off the
            // player's own item.
            case "main_hand" -> cloneOrAir(viewer.getInventory().getItemInMainHand());
            case "off_hand" -> cloneOrAir(viewer.getInventory().getItemInOffHand());
            case "armor_helmet" -> cloneOrAir(viewer.getInventory().getHelmet());
            case "armor_chestplate" -> cloneOrAir(viewer.getInventory().getChestplate());
            case "armor_leggings" -> cloneOrAir(viewer.getInventory().getLeggings());
            case "armor_boots" -> cloneOrAir(viewer.getInventory().getBoots());
            default -> null;
        };
    }

    private ItemStack cloneOrAir(ItemStack itemStack) {
        // Empty equipment becomes an air stack so callers never get null.
        return itemStack == null ? new ItemStack(Material.AIR) : itemStack.clone();
    }

    private boolean isHeadDatabaseMaterial(String materialValue) {
        // The prefix matches in any case, e.g. "hdb-123".
        return materialValue != null && materialValue.trim().toUpperCase(Locale.ROOT).startsWith("HDB-");
    }

    /**
     * Every failure, whether the plugin is not enabled, the id is unknown or the API throws, logs
     * a severe message and returns a barrier item so the menu still opens. The id keeps the case
     * written after the prefix.
     */
    private ItemStack resolveHeadDatabaseItem(String materialValue) {
        if (!Bukkit.getPluginManager().isPluginEnabled("HeadDatabase")) {
            plugin.getLogger().severe("[VGraves] GUI item uses HeadDatabase material '" + materialValue + "', but HeadDatabase is not installed or not enabled.");
            return new ItemStack(Material.BARRIER);
        }

        String headId = materialValue.trim().substring("HDB-".length());
        try {
            ItemStack item = new HeadDatabaseAPI().getItemHead(headId);
            if (item == null || item.getType().isAir()) {
                plugin.getLogger().severe("[VGraves] HeadDatabase head not found for id '" + headId + "'.");
                return new ItemStack(Material.BARRIER);
            }
            // The head is cloned before later steps change its amount and meta.
            return item.clone();
        } catch (Exception exception) {
            plugin.getLogger().severe("[VGraves] Failed to load HeadDatabase head '" + headId + "': " + exception.getMessage());
            return new ItemStack(Material.BARRIER);
        }
    }

    private boolean isPlayerHead(Material material) {
        return material == Material.PLAYER_HEAD;
    }

    /**
     * Accepts both the item and the wall head names in any case.
     */
    private boolean isPlayerHead(String materialValue) {
        if (materialValue == null) {
            return false;
        }
        String normalized = materialValue.trim().toUpperCase(Locale.ROOT);
        return normalized.equals("PLAYER_HEAD") || normalized.equals("PLAYER_WALL_HEAD");
    }

    private void applyHeadTexture(ConfigurationSection section, ItemStack item, GuiContext context, Grave grave, Map<String, String> replacements) {
        // Both "Texture" and "texture" keys are accepted
        String texture = section.getString("Texture");
        if (texture == null || texture.isBlank()) {
            texture = section.getString("texture");
        }
        if (texture == null || texture.isBlank()) {
            return;
        }

        // The texture may use placeholders; a value that resolves to blank leaves the head
        // untouched.
        String resolvedTexture = applyContext(texture, context, grave, replacements).trim();
        if (resolvedTexture.isBlank()) {
            return;
        }

        ItemMeta itemMeta = item.getItemMeta();
        // Items whose meta is not a skull are left as they are.
        if (!(itemMeta instanceof SkullMeta skullMeta)) {
            return;
        }

        try {
            // A new profile with a random UUID and a fixed name is made for each item and carries
            // only the textures property set below.
            PlayerProfile profile = Bukkit.createProfile(UUID.randomUUID(), "VGravesHead");
            profile.setProperty(new ProfileProperty("textures", normalizeTextureValue(resolvedTexture)));
            skullMeta.setPlayerProfile(profile);
            item.setItemMeta(skullMeta);
        } catch (IllegalArgumentException exception) {
            plugin.getLogger().warning("[VGraves] Invalid player head texture in GUI config: " + resolvedTexture);
        }
    }

    // Accepts a texture URL, an already Base64-encoded property (starting with "eyJ") or a bare texture id
    private String normalizeTextureValue(String texture) {
        String trimmed = texture.trim();
        if (trimmed.startsWith("http://") || trimmed.startsWith("https://")) {
            String id = extractTextureIdFromUrl(trimmed);
            return id == null ? trimmed : encodeTextureProperty(id);
        }

        if (trimmed.startsWith("eyJ")) {
            return trimmed;
        }

        // Anything else is treated as a bare texture id and encoded.
        return encodeTextureProperty(trimmed);
    }

    private String extractTextureIdFromUrl(String url) {
        // The id runs up to the first whitespace, quote or closing brace; both http and https
        // match.
        Matcher matcher = Pattern.compile("https?://textures\\.minecraft\\.net/texture/([^\\s\"}]+)").matcher(url);
        if (matcher.find()) {
            return matcher.group(1);
        }
        return null;
    }

    private String encodeTextureProperty(String textureId) {
        // The payload is the JSON textures object with a SKIN url, Base64-encoded from its UTF-8
        // bytes, the form a profile textures property takes.
        String payload = "{\"textures\":{\"SKIN\":{\"url\":\"http://textures.minecraft.net/texture/" + textureId + "\"}}}";
        return Base64.getEncoder().encodeToString(payload.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * YAML numbers are used directly, with doubles truncated, e.g. 2.9 gives 2. Text is filled
     * with placeholders, a leading "placeholder-" is stripped in any case, and the rest is parsed;
     * unparsable text returns the default. Example: "placeholder-{page}" on the second page
     * resolves to "placeholder-2" and yields 2.
     */
    private int resolveInt(ConfigurationSection section, String key, GuiContext context, Grave grave, Map<String, String> replacements, int defaultValue) {
        Object raw = section.get(key);
        if (raw == null) {
            return defaultValue;
        }

        if (raw instanceof Number number) {
            return number.intValue();
        }

        String text = applyContext(String.valueOf(raw), context, grave, replacements);
        if (text.toLowerCase(Locale.ROOT).startsWith("placeholder-")) {
            text = text.substring("placeholder-".length());
        }

        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException ignored) {
            return defaultValue;
        }
    }

    /**
     * Collects the single "slot" first, then each "slots" entry in order; duplicates are kept and
     * bounds are checked only when items are set. A null section yields an empty list, and a
     * "slots" key that is not a list is ignored.
     */
    private List<Integer> getConfiguredSlots(ConfigurationSection section) {
        if (section == null) {
            return List.of();
        }

        List<Integer> slots = new ArrayList<>();
        if (section.contains("slot")) {
            slots.add(section.getInt("slot"));
        }
        if (section.isList("slots")) {
            for (Object value : section.getList("slots", List.of())) {
                slots.addAll(parseSlotValue(value));
            }
        }
        return slots;
    }

    // Accepts a single number or an inclusive range such as "10-16"
    private List<Integer> parseSlotValue(Object value) {
        if (value instanceof Number number) {
            return List.of(number.intValue());
        }

        String text = String.valueOf(value).trim();
        // A string with no dash parses as one slot, and unparsable text yields no slot.
        if (!text.contains("-")) {
            try {
                return List.of(Integer.parseInt(text));
            } catch (NumberFormatException ignored) {
                return List.of();
            }
        }

        // Ranges may be written in either order, so "16-10" gives 10 through 16. A string like
        // "-1" splits into an empty part and fails to parse, giving no slot, while the YAML number
        // -1 is kept and later dropped by the bounds check.
        String[] parts = text.split("-", 2);
        try {
            int from = Integer.parseInt(parts[0].trim());
            int to = Integer.parseInt(parts[1].trim());
            List<Integer> range = new ArrayList<>();
            for (int slot = Math.min(from, to); slot <= Math.max(from, to); slot++) {
                range.add(slot);
            }
            return range;
        } catch (NumberFormatException ignored) {
            return List.of();
        }
    }

    /**
     * Null text becomes an empty string. Context placeholders are applied first, then the caller's
     * map, so a key in both uses the context value. Grave tokens and PlaceholderUtil run only when
     * both a grave and a viewer are present, so in the list menus those tokens stay as written.
     */
    private String applyContext(String text, GuiContext context, Grave grave, Map<String, String> replacements) {
        if (text == null) {
            return "";
        }
        String resolved = text;
        for (Map.Entry<String, String> entry : context.replacements().entrySet()) {
            resolved = resolved.replace(entry.getKey(), entry.getValue());
        }
        for (Map.Entry<String, String> entry : replacements.entrySet()) {
            resolved = resolved.replace(entry.getKey(), entry.getValue());
        }
        if (grave != null && context.viewer() != null) {
            resolved = resolved
                    .replace("{price_available}", String.valueOf(grave.getPrice() >= 0))
                    .replace("{price_unavailable}", String.valueOf(grave.getPrice() < 0))
                    .replace("{admin_self_claim_consumes}", String.valueOf(graveManager.shouldConsumeAdminSelfClaim()));
            resolved = PlaceholderUtil.apply(resolved, context.viewer(), grave, plugin);
        }
        return resolved;
    }

    /**
     * Null becomes an empty string so action comparisons never meet null.
     */
    private String normalizeAction(String action) {
        return action == null ? "" : action.trim().toLowerCase(Locale.ROOT);
    }

    private Component component(String text) {
        // Null becomes an empty title; text goes through LangManager formatting before the legacy
        // deserializer reads its section-sign codes.
        return LEGACY_SERIALIZER.deserialize(LangManager.formatMessage(text == null ? "" : text));
    }

    private String stripColors(String text) {
        // Each section sign and the character after it are removed after formatting, leaving plain
        // text for title matching.
        return LangManager.formatMessage(text == null ? "" : text).replaceAll("§.", "");
    }

    /**
     * VGraves is always included; a title made only of placeholders gives a blank fragment, which
     * isPluginMenuTitle skips.
     */
    private List<String> getKnownTitleFragments() {
        List<String> fragments = new ArrayList<>();
        fragments.add("VGraves");
        fragments.add(staticTitleFragment(mainGuiCfg.getString("title", "VGraves")));
        fragments.add(staticTitleFragment(viewGuiCfg.getString("title", "VGraves")));
        fragments.add(staticTitleFragment(adminMainGuiCfg.getString("title", "VGraves")));
        fragments.add(staticTitleFragment(adminViewGuiCfg.getString("title", "VGraves")));
        return fragments;
    }

    // Title text with placeholders and color codes removed
    private String staticTitleFragment(String rawTitle) {
        // Placeholders are cut out first, then colors, then surrounding spaces, e.g. "Graves of
        // {target}" gives "Graves of".
        return stripColors(TITLE_PLACEHOLDERS.matcher(rawTitle == null ? "" : rawTitle).replaceAll("")).trim();
    }

    private String displayName(OfflinePlayer target) {
        // Falls back to the UUID text when the player has no stored or a blank name, so {player}
        // is never filled with null.
        return target.getName() == null || target.getName().isBlank() ? target.getUniqueId().toString() : target.getName();
    }

    // Recursive-descent evaluator for view_requirement expressions: or/||, and/&&, not/!, parentheses and comparisons
    private final class RequirementParser {
        /**
         * Trimmed on construction; a null input becomes empty and then fails as an unexpected end.
         */
        private final String input;
        /**
         * Read cursor into input, advanced by every parse and match method.
         */
        private int index;

        private RequirementParser(String input) {
            this.input = input == null ? "" : input.trim();
        }

        /**
         * Parses one full expression and requires the cursor to reach the end, so "true false"
         * fails with "Unexpected token near 'false'". Precedence from lowest is or, and, not, then
         * parentheses or a comparison.
         */
        private boolean parse() {
            boolean value = parseOr();
            skipWhitespace();
            if (index != input.length()) {
                throw new IllegalArgumentException("Unexpected token near '" + input.substring(index) + "'");
            }
            return value;
        }

        /**
         * Both sides are parsed even when the left is already true, because parsing is what moves
         * the cursor past the right operand; chains fold left to right.
         */
        private boolean parseOr() {
            boolean value = parseAnd();
            while (true) {
                skipWhitespace();
                if (match("||") || matchWord("or")) {
                    boolean right = parseAnd();
                    value = value || right;
                } else {
                    return value;
                }
            }
        }

        /**
         * Works like parseOr one level tighter, so "a or b and c" groups as a or (b and c).
         */
        private boolean parseAnd() {
            boolean value = parseUnary();
            while (true) {
                skipWhitespace();
                if (match("&&") || matchWord("and")) {
                    boolean right = parseUnary();
                    value = value && right;
                } else {
                    return value;
                }
            }
        }

        /**
         * Negations stack, so "!!true" and "not not true" are both true.
         */
        private boolean parseUnary() {
            skipWhitespace();
            if (match("!")) {
                return !parseUnary();
            }
            if (matchWord("not")) {
                return !parseUnary();
            }
            return parsePrimary();
        }

        /**
         * A parenthesized group starts again at the lowest precedence; a missing ")" throws.
         */
        private boolean parsePrimary() {
            skipWhitespace();
            if (match("(")) {
                boolean value = parseOr();
                skipWhitespace();
                if (!match(")")) {
                    throw new IllegalArgumentException("Missing closing ')'");
                }
                return value;
            }
            return parseComparison();
        }

        private boolean parseComparison() {
            // Without an operator the single value's truthiness is the result, so a bare
            // "{price_available}" that resolved to "true" passes.
            Value left = parseValue();
            skipWhitespace();
            String operator = readOperator();
            if (operator == null) {
                return left.asBoolean();
            }

            Value right = parseValue();
            return switch (operator) {
                case "==" -> left.equalsValue(right);
                case "!=" -> !left.equalsValue(right);
                case ">" -> left.compareTo(right) > 0;
                case ">=" -> left.compareTo(right) >= 0;
                case "<" -> left.compareTo(right) < 0;
                case "<=" -> left.compareTo(right) <= 0;
                default -> throw new IllegalArgumentException("Unsupported operator: " + operator);
            };
        }

        /**
         * Quoted text is always a STRING value and may hold spaces or operator characters, so "'5'
         * == 5" compares raw text "5" with "5" and is true. Running out of input or reading an
         * empty token, as in "()", throws.
         */
        private Value parseValue() {
            skipWhitespace();
            if (index >= input.length()) {
                throw new IllegalArgumentException("Unexpected end of expression");
            }

            char current = input.charAt(index);
            if (current == '"' || current == '\'') {
                return Value.string(readQuoted(current));
            }

            String token = readToken();
            if (token.isBlank()) {
                throw new IllegalArgumentException("Empty token");
            }
            return Value.fromToken(token);
        }

        /**
         * Reads up to the next matching quote with no escape handling; the other quote kind stays
         * a plain character, e.g. "it's" inside double quotes.
         */
        private String readQuoted(char quote) {
            index++;
            StringBuilder builder = new StringBuilder();
            while (index < input.length()) {
                char current = input.charAt(index++);
                if (current == quote) {
                    return builder.toString();
                }
                builder.append(current);
            }
            throw new IllegalArgumentException("Missing closing quote");
        }

        /**
         * A token ends at whitespace, a parenthesis or the start of any operator, so "hp>=10"
         * splits into hp, >= and 10, while "a!b" stays one token because a lone "!" does not stop
         * it.
         */
        private String readToken() {
            int start = index;
            while (index < input.length()) {
                char current = input.charAt(index);
                if (Character.isWhitespace(current) || current == '(' || current == ')' || startsWithOperator()) {
                    break;
                }
                index++;
            }
            return input.substring(start, index);
        }

        /**
         * Two-character operators are tried first so ">=" is never read as ">" followed by "=".
         */
        private String readOperator() {
            skipWhitespace();
            for (String operator : List.of("==", "!=", ">=", "<=", ">", "<")) {
                if (match(operator)) {
                    return operator;
                }
            }
            return null;
        }

        /**
         * Also stops on && and ||, so "a&&b" splits without spaces; the word forms need spaces
         * because letters continue a token.
         */
        private boolean startsWithOperator() {
            for (String operator : List.of("==", "!=", ">=", "<=", ">", "<", "&&", "||")) {
                if (input.startsWith(operator, index)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Case-sensitive literal match; the cursor moves only on success.
         */
        private boolean match(String token) {
            if (input.startsWith(token, index)) {
                index += token.length();
                return true;
            }
            return false;
        }

        // Matches a keyword only when it is not followed by more identifier characters
        private boolean matchWord(String word) {
            skipWhitespace();
            int end = index + word.length();
            if (end > input.length()) {
                return false;
            }
            String slice = input.substring(index, end);
            // The keyword itself matches in any case, e.g. "AND", while "android" fails the
            // following-character check and is read as a token instead.
            if (!slice.equalsIgnoreCase(word)) {
                return false;
            }
            if (end < input.length()) {
                char next = input.charAt(end);
                if (Character.isLetterOrDigit(next) || next == '_') {
                    return false;
                }
            }
            index = end;
            return true;
        }

        private void skipWhitespace() {
            while (index < input.length() && Character.isWhitespace(input.charAt(index))) {
                index++;
            }
        }
    }

    /**
     * Kind of an operand: quoted or unparsable text, a number, or a yes/no word.
     */
    private enum Type {
        STRING,
        NUMBER,
        BOOLEAN
    }

    /**
     * raw keeps the token text for case-insensitive text comparison; number is set only for NUMBER
     * and bool only for BOOLEAN.
     */
    private record Value(Type type, String raw, Double number, Boolean bool) {
        private static Value fromToken(String token) {
            String normalized = token.trim();
            String lower = normalized.toLowerCase(Locale.ROOT);
            // Only true/yes and false/no become booleans here; "1" and "0" become numbers, and a
            // comma decimal is accepted, so "2,5" is 2.5.
            if (lower.equals("true") || lower.equals("yes")) {
                return new Value(Type.BOOLEAN, normalized, null, true);
            }
            if (lower.equals("false") || lower.equals("no")) {
                return new Value(Type.BOOLEAN, normalized, null, false);
            }
            try {
                return new Value(Type.NUMBER, normalized, Double.parseDouble(normalized.replace(",", ".")), null);
            } catch (NumberFormatException ignored) {
                return string(normalized);
            }
        }

        private static Value string(String token) {
            return new Value(Type.STRING, token, null, null);
        }

        /**
         * Text uses interpretBoolean, so any unrecognised non-blank word such as "abc" is true;
         * numbers are true when non-zero.
         */
        private boolean asBoolean() {
            return switch (type) {
                case STRING -> interpretBoolean(raw);
                case NUMBER -> number != null && number != 0D;
                case BOOLEAN -> Boolean.TRUE.equals(bool);
            };
        }

        /**
         * Two numbers compare numerically, so 10 > 9; any other pair compares raw text ignoring
         * case, so "10" against "abc" is a text comparison and true > false holds.
         */
        private int compareTo(Value other) {
            if (this.type == Type.NUMBER && other.type == Type.NUMBER) {
                return Double.compare(this.number, other.number);
            }
            return this.raw.compareToIgnoreCase(other.raw);
        }

        /**
         * Numbers compare by value, so 1.0 equals 1; booleans by value, so yes equals true; mixed
         * kinds fall back to raw text, so yes against a quoted 'true' is false.
         */
        private boolean equalsValue(Value other) {
            if (this.type == Type.NUMBER && other.type == Type.NUMBER) {
                return Double.compare(this.number, other.number) == 0;
            }
            if (this.type == Type.BOOLEAN && other.type == Type.BOOLEAN) {
                return Objects.equals(this.bool, other.bool);
            }
            return this.raw.equalsIgnoreCase(other.raw);
        }
    }

    /**
     * Blank and false/no/0 are false; true/yes/1 are true; other numbers are true when non-zero,
     * e.g. "0,0" is false; any other text, such as "maybe", is true.
     */
    private static boolean interpretBoolean(String value) {
        String normalized = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        if (normalized.equals("true") || normalized.equals("yes") || normalized.equals("1")) {
            return true;
        }
        if (normalized.equals("false") || normalized.equals("no") || normalized.equals("0") || normalized.isBlank()) {
            return false;
        }
        try {
            return Double.parseDouble(normalized.replace(",", ".")) != 0D;
        } catch (NumberFormatException ignored) {
            return true;
        }
    }

    /**
     * A page size of 0 is treated as 1, there is at least one page, and the page is clamped into
     * range. Example: 7 graves and 3 slots give 3 pages; index 2 covers entries 6 to 7 and holds
     * one grave, and a request for 9 becomes 2. An empty list gives page 0 with no entries; the
     * entries are a subList view of the input.
     */
    private PageSlice<Grave> paginate(List<Grave> entries, int pageSize, int requestedPage) {
        int safePageSize = Math.max(1, pageSize);
        int totalPages = Math.max(1, (int) Math.ceil((double) entries.size() / safePageSize));
        int page = Math.max(0, Math.min(requestedPage, totalPages - 1));
        int fromIndex = Math.min(entries.size(), page * safePageSize);
        int toIndex = Math.min(entries.size(), fromIndex + safePageSize);
        return new PageSlice<>(entries.subList(fromIndex, toIndex), page, totalPages);
    }

    /**
     * page is zero-based; a previous page exists past page 0, and a next page while a later one
     * remains.
     */
    private record PageSlice<T>(List<T> entries, int page, int totalPages) {
        boolean hasPrevious() {
            return page > 0;
        }

        boolean hasNext() {
            return page + 1 < totalPages;
        }
    }

    /**
     * page is zero-based while {page} shows it one-based; in player mode the target fields
     * describe the viewer.
     */
    private record GuiContext(Player viewer, UUID targetUuid, String targetName, boolean adminMode, int page, int pages) {
        static GuiContext player(Player viewer, int page, int pages) {
            // Without a viewer a fixed name and UUID are used so the placeholder map never holds
            // null.
            String name = viewer == null ? "Unknown" : viewer.getName();
            UUID uuid = viewer == null ? new UUID(0L, 0L) : viewer.getUniqueId();
            return new GuiContext(viewer, uuid, name, false, page, pages);
        }

        static GuiContext admin(Player viewer, OfflinePlayer target, int page, int pages) {
            // Same fallback as displayName: the UUID text when no name is stored.
            String targetName = target.getName() == null || target.getName().isBlank() ? target.getUniqueId().toString() : target.getName();
            return new GuiContext(viewer, target.getUniqueId(), targetName, true, page, pages);
        }

        /**
         * Keeps viewer, target and mode; only the page fields change.
         */
        GuiContext withPages(int page, int pages) {
            return new GuiContext(viewer, targetUuid, targetName, adminMode, page, pages);
        }

        /**
         * A new mutable map on each call, so callers such as placeGraveEntries may add keys like
         * {index} without affecting others. {target} and {target_name} carry the same value, and a
         * missing viewer shows as Console.
         */
        Map<String, String> replacements() {
            Map<String, String> replacements = new HashMap<>();
            replacements.put("{target}", targetName);
            replacements.put("{target_name}", targetName);
            replacements.put("{target_uuid}", targetUuid.toString());
            replacements.put("{viewer}", viewer == null ? "Console" : viewer.getName());
            replacements.put("{mode}", adminMode ? "admin" : "player");
            replacements.put("{page}", String.valueOf(page + 1));
            replacements.put("{pages}", String.valueOf(pages));
            return replacements;
        }
    }
}
