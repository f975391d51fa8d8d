/*
 * Builds ticket items from the "ticket-item" config section, with built-in fallbacks when keys are
 * missing. The section sets material, custom model data, glint, display name and lore. The
 * ticket's value goes into the lore through %ticket-value% and is stored in the item's persistent
 * data under the plugin's "ticket" key. The item therefore carries its value apart from its
 * visible text.
 */
package hu.evviro.vGraves.model;

import hu.evviro.vGraves.VGraves;
import hu.evviro.vGraves.lang.LangManager;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

public class TicketCreator {
    /**
     * value is the ticket's worth shown and stored on the item; amount is the stack size.
     */
    public ItemStack getTicketItem(int value, int amount) {
        // Material.valueOf throws IllegalArgumentException unless the name matches an enum
        // constant exactly, so "paper" in lower case fails.
        Material material = Material.valueOf(VGraves.getInstance().getConfig().getString("ticket-item.material", "PAPER"));
        int customModelData = VGraves.getInstance().getConfig().getInt("ticket-item.custom_model_data", 0);
        boolean glow = VGraves.getInstance().getConfig().getBoolean("ticket-item.glow", true);
        String name = VGraves.getInstance().getConfig().getString("ticket-item.name", "&#1378FFɢ&#1A7EFFʀ&#2185FEᴀ&#288BFEᴠ&#2F92FEᴇ &#3D9FFDᴛ&#44A5FCɪ&#4BACFCᴄ&#52B2FCᴋ&#59B9FBᴇ&#60BFFBᴛ");
        List<String> lore = VGraves.getInstance().getConfig().getStringList("ticket-item.lore");
        // getStringList never returns null, so a missing key is detected separately
        if (lore == null || !VGraves.getInstance().getConfig().contains("ticket-item.lore")) lore = getDefaultLore();
        ItemStack itemStack = new ItemStack(material);
        itemStack.setAmount(amount);
        ItemMeta itemMeta = itemStack.getItemMeta();
        itemMeta.setCustomModelData(customModelData);
        itemMeta.setEnchantmentGlintOverride(glow);
        itemMeta.setDisplayName(LangManager.formatMessage(name));
        itemMeta.setLore(formatList(lore, value));

        NamespacedKey key = new NamespacedKey(VGraves.getInstance(), "ticket");
        // Kept as a string, so readers must parse it back; value 5 is stored as "5".
        itemMeta.getPersistentDataContainer().set(key, PersistentDataType.STRING, String.valueOf(value));

        // getItemMeta hands out a copy, so the edits above take effect only once it is set back
        // here.
        itemStack.setItemMeta(itemMeta);


        return itemStack;
    }

    private List<String> getDefaultLore() {
        List<String> list = new ArrayList<>();
        list.add("");
        list.add("&#1378FFɪɴꜰᴏʀᴍᴀᴛɪᴏɴ:");
        list.add(" &8&l| &#60BFFBValue: &7%ticket-value%");
        list.add(" &8&l| &#60BFFBUsage: &7shift + right click");
        return list;
    }

    private List<String> formatList(List<String> rawList, int value) {
        List<String> newList = new ArrayList<>();
        for (String s : rawList) {
            // The value is substituted before formatMessage, so it gets the same colour formatting
            // as the rest of the line.
            newList.add(LangManager.formatMessage(s.replace("%ticket-value%", String.valueOf(value))));
        }
        return newList;
    }
}
