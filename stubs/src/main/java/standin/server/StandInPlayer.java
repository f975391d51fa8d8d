// Stand-in for the Paper server (no registry serves it).
package standin.server;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

/**
 * A player with an offline-mode UUID. Messages are kept in {@link #getMessages()} and printed as
 * "[to Name] text". Without a menu open the open view is the player's own "Crafting" view.
 */
public class StandInPlayer implements Player {
    private final StandInServer server;
    private final String name;
    private final UUID uuid;
    private final StandInPlayerInventory inventory = new StandInPlayerInventory(this);
    private final View ownView = new View(new StandInInventory(this, 5, "Crafting", InventoryType.CRAFTING));
    private final Map<String, Boolean> permissions = new HashMap<>();
    private final List<String> messages = new ArrayList<>();
    private View view = ownView;
    private Location location;
    private boolean online;
    private boolean op;
    private int totalExperience;
    private int level;
    private float exp;

    StandInPlayer(StandInServer server, String name) {
        this.server = server;
        this.name = name;
        this.uuid = offlineUuid(name);
        this.location = server.spawn();
    }

    static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /** Every message sent to this player, as sent (with colour codes). */
    public List<String> getMessages() {
        return messages;
    }

    void setOnline(boolean online) {
        this.online = online;
    }

    public void setLocation(Location location) {
        this.location = location.clone();
    }

    public void setPermission(String node, boolean value) {
        permissions.put(node, value);
    }

    /** Sets the total and rebuilds level and progress on the vanilla curve. */
    public void setExperienceTotal(int total) {
        int left = Math.max(0, total);
        int newLevel = 0;
        while (left >= toNextLevel(newLevel)) {
            left -= toNextLevel(newLevel++);
        }
        totalExperience = Math.max(0, total);
        level = newLevel;
        exp = (float) left / toNextLevel(newLevel);
    }

    private static int toNextLevel(int level) {
        return level >= 30 ? 112 + (level - 30) * 9 : level >= 15 ? 37 + (level - 15) * 5 : 7 + level * 2;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    public boolean isOnline() {
        return online;
    }

    @Override
    public void sendMessage(String message) {
        messages.add(message);
        server.print("[to " + name + "] " + StandInServer.strip(message));
    }

    /** An explicit grant or denial wins; otherwise operators have every permission. */
    @Override
    public boolean hasPermission(String permission) {
        // Permission defaults declared in plugin.yml are not consulted: an unset node follows op
        // status alone, where Bukkit would grant a default-true node to everyone.
        return permissions.getOrDefault(permission, op);
    }

    public void setOp(boolean op) {
        this.op = op;
    }

    @Override
    public Location getLocation() {
        return location.clone();
    }

    @Override
    public World getWorld() {
        return location.getWorld();
    }

    @Override
    public StandInPlayerInventory getInventory() {
        return inventory;
    }

    /** Closes what is open first. */
    @Override
    public InventoryView openInventory(Inventory inventory) {
        closeInventory();
        View opened = new View((StandInInventory) inventory);
        // Cancelling this event does not stop the open here, as it does in Paper.
        InventoryOpenEvent event = new InventoryOpenEvent(opened);
        server.getPluginManager().callEvent(event);
        view = opened;
        opened.getTopInventory().viewers.add(this);
        return opened;
    }

    @Override
    public void closeInventory() {
        View closed = view;
        if (closed != ownView) {
            // Paper fires InventoryCloseEvent while the view is still open; here the player is
            // already back on the crafting view and off the viewer list when listeners run.
            view = ownView;
            closed.getTopInventory().viewers.remove(this);
            server.getPluginManager().callEvent(new InventoryCloseEvent(closed));
        }
    }

    @Override
    public InventoryView getOpenInventory() {
        return view;
    }

    boolean hasMenuOpen() {
        return view != ownView;
    }

    @Override
    public boolean isSleeping() {
        // Fixed at false in this stub; in Bukkit it is true while the player sleeps in a bed.
        return false;
    }

    @Override
    public int getTotalExperience() {
        return totalExperience;
    }

    @Override
    public void setTotalExperience(int exp) {
        totalExperience = exp;
    }

    @Override
    public int getLevel() {
        return level;
    }

    @Override
    public void setLevel(int level) {
        this.level = level;
    }

    @Override
    public float getExp() {
        return exp;
    }

    @Override
    public void setExp(float exp) {
        this.exp = exp;
    }

    @Override
    public String toString() {
        return "StandInPlayer{" + name + "}";
    }

    private final class View extends InventoryView {
        private final StandInInventory top;

        View(StandInInventory top) {
            this.top = top;
        }

        @Override
        public StandInInventory getTopInventory() {
            return top;
        }

        @Override
        public Inventory getBottomInventory() {
            return inventory;
        }

        @Override
        public String getTitle() {
            return top.getTitle();
        }
    }
}
