/*
 * Holds one death record as plain fields: world name and coordinates, the carried items, armor and
 * offhand as SavedItem, XP, buy-back price, and creation and expiry times. Gson and the rest of
 * the plugin fill and read it through getters and setters. The two list getters replace a null
 * list with a new empty one, and isExpired compares the expiry against the server's local clock.
 */
package hu.evviro.vGraves.data;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

/**
 * One saved death: where and when it happened, what was carried and what buying it back costs.
 * Gson stores the fields as they are.
 */
public class Grave {

    private String id;
    private LocalDateTime createdAt;
    private LocalDateTime expiresAt;
    private String worldName;
    private double x;
    private double y;
    private double z;
    /**
     * A new Grave starts with empty lists, but a stored null can still overwrite them; the getters
     * undo that.
     */
    private List<SavedItem> items = new ArrayList<>();
    private List<SavedItem> armorItems = new ArrayList<>();
    /**
     * Unlike the lists, this has no fallback, so getOffhandItem returns null when nothing was
     * stored.
     */
    private SavedItem offhandItem;
    private int xp;
    /**
     * Negative means the grave cannot be bought back.
     */
    private int price;

    /**
     * A grave without an expiry time never expires. The comparison is strict, so at the exact
     * expiry moment the grave is not yet expired. It uses LocalDateTime.now(), the server's local
     * time zone.
     */
    public boolean isExpired() {
        return expiresAt != null && LocalDateTime.now().isAfter(expiresAt);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public LocalDateTime getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(LocalDateTime createdAt) {
        this.createdAt = createdAt;
    }

    public LocalDateTime getExpiresAt() {
        return expiresAt;
    }

    public void setExpiresAt(LocalDateTime expiresAt) {
        this.expiresAt = expiresAt;
    }

    public String getWorldName() {
        return worldName;
    }

    public void setWorldName(String worldName) {
        this.worldName = worldName;
    }

    public double getX() {
        return x;
    }

    public void setX(double x) {
        this.x = x;
    }

    public double getY() {
        return y;
    }

    public void setY(double y) {
        this.y = y;
    }

    public double getZ() {
        return z;
    }

    public void setZ(double z) {
        this.z = z;
    }

    /**
     * Never null: a file holding "items": null still gives a list that callers may add to.
     */
    public List<SavedItem> getItems() {
        if (items == null) items = new ArrayList<>();
        return items;
    }

    public void setItems(List<SavedItem> items) {
        this.items = items;
    }

    public List<SavedItem> getArmorItems() {
        // This has the same null fallback as getItems, so callers can add armor without a null
        // check.
        if (armorItems == null) armorItems = new ArrayList<>();
        return armorItems;
    }

    public void setArmorItems(List<SavedItem> armorItems) {
        this.armorItems = armorItems;
    }

    public SavedItem getOffhandItem() {
        return offhandItem;
    }

    public void setOffhandItem(SavedItem offhandItem) {
        this.offhandItem = offhandItem;
    }

    public int getXp() {
        return xp;
    }

    public void setXp(int xp) {
        this.xp = xp;
    }

    public int getPrice() {
        return price;
    }

    public void setPrice(int price) {
        this.price = price;
    }
}
