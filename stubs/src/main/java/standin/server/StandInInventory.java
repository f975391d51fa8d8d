// Stand-in for the Paper server (no registry serves it).
package standin.server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/** Slots keep copies of what is set; an emptied stack (air or amount 0) reads as null. */
public class StandInInventory implements Inventory {
    private final ItemStack[] items;
    private final InventoryHolder holder;
    private final String title;
    private final InventoryType type;
    final List<HumanEntity> viewers = new ArrayList<>();

    public StandInInventory(InventoryHolder holder, int size, String title, InventoryType type) {
        this.items = new ItemStack[size];
        this.holder = holder;
        this.title = title;
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public int getSize() {
        return items.length;
    }

    @Override
    public ItemStack getItem(int index) {
        ItemStack item = items[index];
        if (item != null && (item.getType().isAir() || item.getAmount() <= 0)) {
            items[index] = item = null;
        }
        return item;
    }

    @Override
    public void setItem(int index, ItemStack item) {
        items[index] = item == null || item.getType().isAir() || item.getAmount() <= 0 ? null : item.clone();
    }

    /** The slots addItem fills. */
    int addableSlots() {
        return items.length;
    }

    /**
     * A null entry in add is skipped here, whereas Bukkit's addItem rejects null items with an
     * IllegalArgumentException.
     */
    @Override
    public HashMap<Integer, ItemStack> addItem(ItemStack... add) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int i = 0; i < add.length; i++) {
            ItemStack item = add[i];
            if (item == null || item.getType().isAir()) {
                continue;
            }
            int amount = item.getAmount();
            int max = Math.min(64, item.getMaxStackSize());
            for (int pass = 0; pass < 2 && amount > 0; pass++) {
                for (int slot = 0; slot < addableSlots() && amount > 0; slot++) {
                    ItemStack current = getItem(slot);
                    boolean fits = pass == 0 ? current != null && current.isSimilar(item) && current.getAmount() < max : current == null;
                    if (fits) {
                        int have = current == null ? 0 : current.getAmount();
                        int put = Math.min(amount, max - have);
                        if (current == null) {
                            current = items[slot] = item.clone();
                        }
                        current.setAmount(have + put);
                        amount -= put;
                    }
                }
            }
            if (amount > 0) {
                ItemStack rest = item.clone();
                rest.setAmount(amount);
                leftover.put(i, rest);
            }
        }
        return leftover;
    }

    @Override
    public ItemStack[] getContents() {
        ItemStack[] contents = new ItemStack[items.length];
        for (int i = 0; i < items.length; i++) {
            contents[i] = getItem(i);
        }
        return contents;
    }

    ItemStack[] range(int from, int to) {
        ItemStack[] part = new ItemStack[to - from];
        for (int i = from; i < to; i++) {
            part[i - from] = getItem(i);
        }
        return part;
    }

    @Override
    public void remove(ItemStack item) {
        for (int i = 0; i < items.length; i++) {
            if (item.equals(getItem(i))) {
                items[i] = null;
            }
        }
    }

    @Override
    public void clear() {
        java.util.Arrays.fill(items, null);
    }

    @Override
    public List<HumanEntity> getViewers() {
        return new ArrayList<>(viewers);
    }

    @Override
    public InventoryType getType() {
        return type;
    }

    @Override
    public InventoryHolder getHolder() {
        return holder;
    }
}
