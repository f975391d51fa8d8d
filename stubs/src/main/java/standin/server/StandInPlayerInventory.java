// Stand-in for the Paper server (no registry serves it).
package standin.server;

import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/** 41 slots: 0-35 storage (0 is the held hotbar slot), 36 boots, 37 leggings, 38 chestplate, 39 helmet, 40 offhand. */
public class StandInPlayerInventory extends StandInInventory implements PlayerInventory {
    public static final int BOOTS = 36;
    public static final int LEGGINGS = 37;
    public static final int CHESTPLATE = 38;
    public static final int HELMET = 39;
    public static final int OFFHAND = 40;
    /**
     * The main hand is always slot 0 in this stub, while Bukkit follows the player's selected
     * hotbar slot, which getHeldItemSlot reports and setHeldItemSlot changes.
     */
    public static final int HELD = 0;

    StandInPlayerInventory(HumanEntity owner) {
        super(owner, 41, "Inventory", InventoryType.PLAYER);
    }

    @Override
    int addableSlots() {
        return 36;
    }

    @Override
    public HumanEntity getHolder() {
        return (HumanEntity) super.getHolder();
    }

    @Override
    public ItemStack[] getStorageContents() {
        return range(0, 36);
    }

    @Override
    public ItemStack[] getArmorContents() {
        return range(BOOTS, OFFHAND);
    }

    private ItemStack orAir(int slot) {
        ItemStack item = getItem(slot);
        return item == null ? new ItemStack(Material.AIR) : item;
    }

    @Override
    public ItemStack getItemInMainHand() {
        return orAir(HELD);
    }

    @Override
    public ItemStack getItemInOffHand() {
        return orAir(OFFHAND);
    }

    @Override
    public void setItemInOffHand(ItemStack item) {
        setItem(OFFHAND, item);
    }

    @Override
    public ItemStack getHelmet() {
        return getItem(HELMET);
    }

    @Override
    public void setHelmet(ItemStack item) {
        setItem(HELMET, item);
    }

    @Override
    public ItemStack getChestplate() {
        return getItem(CHESTPLATE);
    }

    @Override
    public void setChestplate(ItemStack item) {
        setItem(CHESTPLATE, item);
    }

    @Override
    public ItemStack getLeggings() {
        return getItem(LEGGINGS);
    }

    @Override
    public void setLeggings(ItemStack item) {
        setItem(LEGGINGS, item);
    }

    @Override
    public ItemStack getBoots() {
        return getItem(BOOTS);
    }

    @Override
    public void setBoots(ItemStack item) {
        setItem(BOOTS, item);
    }
}
