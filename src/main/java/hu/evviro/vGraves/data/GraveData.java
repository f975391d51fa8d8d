/*
 * Holds a snapshot of what a grave keeps, namely experience, inventory contents, armor and the
 * offhand item, along with a short id and a fixed lifetime. The creation time and the expiry time
 * are both set once, in the constructor.
 */
package hu.evviro.vGraves.data;

import java.time.LocalDateTime;
import java.util.List;
import java.util.UUID;

import org.bukkit.inventory.ItemStack;

public class GraveData {

    private String id;

    private LocalDateTime createdAt;
    private LocalDateTime expiresAt;

    private int xp;

    private List<ItemStack> contents;
    private List<ItemStack> armor;
    private ItemStack offhand;

    public GraveData(int xp, List<ItemStack> contents, List<ItemStack> armor, ItemStack offhand, long hours) {
        // The id is the first eight characters of a random UUID's text form. These are all hex
        // digits, because the first dash sits at index 8.
        this.id = UUID.randomUUID().toString().substring(0, 8);
        this.createdAt = LocalDateTime.now();
        // The expiry is computed once from the creation time. For example, created at 10:00 with
        // hours 24, it expires at 10:00 the next day. Zero hours expires at creation.
        this.expiresAt = this.createdAt.plusHours(hours);

        this.xp = xp;
        // The lists are kept as the same references the caller passed in.
        this.contents = contents;
        this.armor = armor;
        this.offhand = offhand;
    }


    public String getId() {
        return id;
    }

    public LocalDateTime getCreatedAt() {
        return createdAt;
    }

    public LocalDateTime getExpiresAt() {
        return expiresAt;
    }

    public int getXp() {
        return xp;
    }

    public List<ItemStack> getContents() {
        return contents;
    }

    public List<ItemStack> getArmor() {
        return armor;
    }

    public ItemStack getOffhand() {
        return offhand;
    }
}
