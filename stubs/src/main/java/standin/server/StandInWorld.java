// Stand-in for the Paper server (no registry serves it).
package standin.server;

import org.bukkit.GameRule;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ExperienceOrb;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

/** A world that only records what is dropped or spawned in it (into the server's drops list). */
final class StandInWorld implements World {
    private final StandInServer server;
    private final String name;
    private boolean keepInventory;

    StandInWorld(StandInServer server, String name) {
        this.server = server;
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public <T> T getGameRuleValue(GameRule<T> rule) {
        // Any rule other than KEEP_INVENTORY reads as null in this stub, unlike Paper, which
        // returns the current value of any valid rule.
        return rule == GameRule.KEEP_INVENTORY ? rule.getType().cast(keepInventory) : null;
    }

    @Override
    public <T> boolean setGameRule(GameRule<T> rule, T value) {
        // Other rules are refused and not stored here, unlike Paper, which sets any valid rule and
        // returns true.
        if (rule != GameRule.KEEP_INVENTORY) {
            return false;
        }
        keepInventory = (Boolean) value;
        return true;
    }

    @Override
    public Item dropItemNaturally(Location location, ItemStack item) {
        // The item is recorded exactly at the given location, unlike Paper, which adds a random
        // offset.
        return server.record(new DroppedItem(location, item.clone()));
    }

    @Override
    public <T extends Entity> T spawn(Location location, Class<T> type) {
        // Only experience orbs can be spawned in this stub, unlike Paper, which spawns any
        // spawnable entity type.
        if (type != ExperienceOrb.class) {
            throw new IllegalArgumentException("This stand-in world only spawns experience orbs");
        }
        return type.cast(server.record(new Orb(location)));
    }

    private abstract static class Placed implements Entity {
        private final Location location;

        Placed(Location location) {
            this.location = location.clone();
        }

        @Override
        public Location getLocation() {
            return location.clone();
        }

        @Override
        public World getWorld() {
            return location.getWorld();
        }
    }

    private static final class DroppedItem extends Placed implements Item {
        private final ItemStack item;

        DroppedItem(Location location, ItemStack item) {
            super(location);
            this.item = item;
        }

        @Override
        public ItemStack getItemStack() {
            return item;
        }

        @Override
        public String toString() {
            return "item " + StandInServer.describe(item) + " at " + getLocation();
        }
    }

    private static final class Orb extends Placed implements ExperienceOrb {
        private int experience;

        Orb(Location location) {
            super(location);
        }

        @Override
        public int getExperience() {
            return experience;
        }

        @Override
        public void setExperience(int value) {
            experience = value;
        }

        @Override
        public String toString() {
            return "orb " + experience + " xp at " + getLocation();
        }
    }
}
