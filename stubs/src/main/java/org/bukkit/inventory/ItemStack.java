// Stand-in for the Paper server API (no registry serves it): only what is called.
package org.bukkit.inventory;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

import standin.server.inventory.CraftMetaItem;

/**
 * Type, amount and an optional meta. getItemMeta hands out a copy and setItemMeta stores a copy; the
 * byte form is UTF-8 JSON of all three.
 */
public class ItemStack implements Cloneable {
    private Material type;
    private int amount;
    private CraftMetaItem meta;

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = Objects.requireNonNull(type, "type");
        this.amount = amount;
    }

    public Material getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public int getMaxStackSize() {
        return type.getMaxStackSize();
    }

    /** Null for air, as on a real server. */
    public ItemMeta getItemMeta() {
        return type.isAir() ? null : meta == null ? CraftMetaItem.forType(type) : meta.clone();
    }

    public boolean hasItemMeta() {
        return meta != null && !meta.isEmpty();
    }

    /**
     * Always answers true and never checks that the meta fits the material, where Bukkit answers
     * false for a meta that does not apply to the item's type.
     */
    public boolean setItemMeta(ItemMeta itemMeta) {
        meta = itemMeta == null || type.isAir() ? null : ((CraftMetaItem) itemMeta).clone();
        return true;
    }

    /** Same type and meta; the amount may differ. */
    public boolean isSimilar(ItemStack other) {
        return other != null && other.type == type && Objects.equals(realMeta(), other.realMeta());
    }

    private CraftMetaItem realMeta() {
        return hasItemMeta() ? meta : null;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ItemStack other && other.amount == amount && isSimilar(other);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, amount, realMeta());
    }

    @Override
    public ItemStack clone() {
        ItemStack copy = new ItemStack(type, amount);
        copy.meta = meta == null ? null : meta.clone();
        return copy;
    }

    /**
     * The bytes are UTF-8 JSON, where Paper writes compressed NBT, so bytes from one cannot be
     * read by the other.
     */
    public byte[] serializeAsBytes() {
        if (type.isAir() || amount <= 0) {
            throw new IllegalArgumentException("Cannot serialize an empty item");
        }
        JsonObject json = new JsonObject();
        json.addProperty("type", type.name());
        json.addProperty("amount", amount);
        if (hasItemMeta()) {
            json.add("meta", meta.toJson());
        }
        return json.toString().getBytes(StandardCharsets.UTF_8);
    }

    public static ItemStack deserializeBytes(byte[] bytes) {
        JsonObject json = JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8)).getAsJsonObject();
        ItemStack item = new ItemStack(Material.valueOf(json.get("type").getAsString()), json.get("amount").getAsInt());
        if (json.has("meta")) {
            item.meta = CraftMetaItem.fromJson(item.type, json.get("meta"));
        }
        return item;
    }

    @Override
    public String toString() {
        return "ItemStack{" + type + " x " + amount + (hasItemMeta() ? ", " + meta.toJson() : "") + "}";
    }
}
