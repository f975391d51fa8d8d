// Stand-in for the Paper server (no registry serves it).
package standin.server.inventory;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/**
 * The item meta. triumph-gui finds this class by name next to the server class and reads the fields
 * {@code displayName} and {@code lore} by reflection. Copies, equality and the byte form go through the
 * JSON of the fields; persistent data values are stored as "s" (String) or "b" (Byte) and their text.
 */
public class CraftMetaItem implements ItemMeta, Damageable {
    static final Gson GSON = new Gson();

    String displayName;
    List<String> lore;
    private Integer customModelData;
    private Map<String, Integer> enchants = new LinkedHashMap<>();
    private TreeSet<ItemFlag> flags = new TreeSet<>();
    private Boolean glintOverride;
    private int damage;
    private TreeMap<String, String> data = new TreeMap<>();
    private final transient PersistentDataContainer container = new PersistentDataContainer() {
        @Override
        public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
            // Only String and Byte values can be stored in this stub, unlike Paper, which accepts
            // a value of any persistent data type.
            if (!(value instanceof String || value instanceof Byte)) {
                throw new IllegalArgumentException("This stand-in stores only String and Byte values: " + value);
            }
            data.put(key.toString(), (value instanceof Byte ? "b" : "s") + value);
        }

        @Override
        public <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type) {
            return get(key, type) != null;
        }

        @Override
        public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
            String text = data.get(key.toString());
            Object value = text == null ? null : text.startsWith("b") ? (Object) Byte.valueOf(text.substring(1)) : text.substring(1);
            return type.getComplexType().isInstance(value) ? type.getComplexType().cast(value) : null;
        }

        @Override
        public void remove(NamespacedKey key) {
            data.remove(key.toString());
        }
    };

    /** A new empty meta for the type: a skull meta for player heads, null for air. */
    public static CraftMetaItem forType(Material type) {
        // Only player heads get their own meta class here, unlike Paper, which also gives other
        // materials such as books or leather armour their own meta.
        return type.isAir() ? null : type == Material.PLAYER_HEAD || type == Material.PLAYER_WALL_HEAD ? new CraftMetaSkull() : new CraftMetaItem();
    }

    public static CraftMetaItem fromJson(Material type, JsonElement json) {
        return GSON.fromJson(json, forType(type).getClass());
    }

    public JsonObject toJson() {
        return GSON.toJsonTree(this).getAsJsonObject();
    }

    public boolean isEmpty() {
        return equals(GSON.fromJson("{}", getClass()));
    }

    @Override
    public CraftMetaItem clone() {
        return GSON.fromJson(toJson(), getClass());
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && toJson().equals(((CraftMetaItem) o).toJson());
    }

    @Override
    public int hashCode() {
        return toJson().hashCode();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + toJson();
    }

    @Override
    public boolean hasDisplayName() {
        return displayName != null;
    }

    @Override
    public String getDisplayName() {
        return displayName == null ? "" : displayName;
    }

    @Override
    public void setDisplayName(String name) {
        displayName = name;
    }

    @Override
    public boolean hasLore() {
        return lore != null;
    }

    @Override
    public List<String> getLore() {
        return lore == null ? null : new ArrayList<>(lore);
    }

    @Override
    public void setLore(List<String> lore) {
        this.lore = lore == null || lore.isEmpty() ? null : new ArrayList<>(lore);
    }

    @Override
    public boolean hasCustomModelData() {
        return customModelData != null;
    }

    @Override
    public int getCustomModelData() {
        return customModelData == null ? 0 : customModelData;
    }

    @Override
    public void setCustomModelData(Integer data) {
        customModelData = data;
    }

    @Override
    public Map<Enchantment, Integer> getEnchants() {
        Map<Enchantment, Integer> result = new LinkedHashMap<>();
        // The map returned here is a new mutable copy, unlike Paper, which returns an immutable
        // map.
        enchants.forEach((name, level) -> result.put(Enchantment.getByName(name), level));
        return result;
    }

    @Override
    public boolean addEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction) {
        if (!ignoreLevelRestriction && (level < 1 || level > enchantment.getMaxLevel())) {
            return false;
        }
        Integer old = enchants.put(enchantment.getName(), level);
        return old == null || old != level;
    }

    @Override
    public boolean removeEnchant(Enchantment enchantment) {
        return enchants.remove(enchantment.getName()) != null;
    }

    @Override
    public void addItemFlags(ItemFlag... itemFlags) {
        flags.addAll(List.of(itemFlags));
    }

    @Override
    public void setEnchantmentGlintOverride(Boolean override) {
        glintOverride = override;
    }

    @Override
    public void setDamage(int damage) {
        this.damage = damage;
    }

    @Override
    public PersistentDataContainer getPersistentDataContainer() {
        return container;
    }
}
