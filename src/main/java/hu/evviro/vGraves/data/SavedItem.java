/*
 * Gson-mapped record of one stored item: its Base64 text, an optional inventory slot number and an
 * equipment slot name. Reading also accepts the older keys "item_b64" and "slot", while writing
 * always uses the primary names.
 */
package hu.evviro.vGraves.data;

import com.google.gson.annotations.SerializedName;

public class SavedItem {
    @SerializedName(value = "itemBase64", alternate = {"item_b64"})
    private String itemBase64;
    @SerializedName(value = "inventorySlot", alternate = {"slot"})
    private Integer inventorySlot;
    private String equipmentSlot;

    /**
     * Gson uses this no-argument constructor when creating instances from JSON.
     */
    public SavedItem() {
        // default constructor
    }

    public SavedItem(String itemBase64, Integer inventorySlot, String equipmentSlot) {
        this.itemBase64 = itemBase64;
        this.inventorySlot = inventorySlot;
        this.equipmentSlot = equipmentSlot;
    }

    public String getItemBase64() {
        return itemBase64;
    }

    public void setItemBase64(String itemBase64) {
        this.itemBase64 = itemBase64;
    }

    public Integer getInventorySlot() {
        return inventorySlot;
    }

    public void setInventorySlot(Integer inventorySlot) {
        this.inventorySlot = inventorySlot;
    }

    public String getEquipmentSlot() {
        return equipmentSlot;
    }

    public void setEquipmentSlot(String equipmentSlot) {
        this.equipmentSlot = equipmentSlot;
    }
}
