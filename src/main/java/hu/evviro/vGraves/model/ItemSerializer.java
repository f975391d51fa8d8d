package hu.evviro.vGraves.model;

import java.util.Base64;

import org.bukkit.inventory.ItemStack;

/**
 * Item stacks as Base64 text over the server's own byte form, so name, lore, model data and
 * other meta survive storage.
 */
public class ItemSerializer {

    public static String itemToBase64(ItemStack item) {
        // The item must not be null.
        return Base64.getEncoder().encodeToString(item.serializeAsBytes());
    }

    public static ItemStack itemFromBase64(String base64) {
        // Text that is not valid Base64 makes the decoder throw IllegalArgumentException.
        return ItemStack.deserializeBytes(Base64.getDecoder().decode(base64));
    }
}
