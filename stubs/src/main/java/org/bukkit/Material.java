// Stand-in for the Paper server API (no registry serves it): only what is called.
package org.bukkit;

import java.util.Locale;

/** A modest set of item types: those the code, triumph-gui and the bundled menus name, plus some for tests. */
public enum Material {
    AIR, CAVE_AIR, VOID_AIR, STONE, DIRT, COBBLESTONE, PAPER, BOOK, CHEST, NAME_TAG, CLOCK, COMPASS, SUNFLOWER,
    ARROW, SPECTRAL_ARROW, BREAD, APPLE, TORCH, DIAMOND, EMERALD, GOLD_INGOT, IRON_INGOT, EXPERIENCE_BOTTLE,
    BARRIER, PLAYER_HEAD, PLAYER_WALL_HEAD, SKELETON_SKULL, LIME_DYE, GRAY_DYE, RED_DYE,
    GRAY_STAINED_GLASS_PANE, BLACK_STAINED_GLASS_PANE, LIME_STAINED_GLASS_PANE, RED_STAINED_GLASS_PANE,
    OAK_SIGN(16), POTION(1), TOTEM_OF_UNDYING(1), SHIELD(1), BOW(1), DIAMOND_SWORD(1), DIAMOND_PICKAXE(1),
    DIAMOND_HELMET(1), DIAMOND_CHESTPLATE(1), DIAMOND_LEGGINGS(1), DIAMOND_BOOTS(1),
    IRON_HELMET(1), IRON_CHESTPLATE(1), IRON_LEGGINGS(1), IRON_BOOTS(1),
    LEATHER_HELMET(1), LEATHER_CHESTPLATE(1), LEATHER_LEGGINGS(1), LEATHER_BOOTS(1);

    private final int maxStackSize;

    Material() {
        this(64);
    }

    Material(int maxStackSize) {
        this.maxStackSize = maxStackSize;
    }

    public int getMaxStackSize() {
        return maxStackSize;
    }

    public boolean isAir() {
        return this == AIR || this == CAVE_AIR || this == VOID_AIR;
    }

    public static Material matchMaterial(String name) {
        return matchMaterial(name, false);
    }

    /** Accepts any case, a "minecraft:" prefix and spaces or dashes for underscores; null when unknown. */
    public static Material matchMaterial(String name, boolean legacyName) {
        if (name == null) {
            return null;
        }
        String filtered = name.trim().toUpperCase(Locale.ROOT);
        if (filtered.startsWith("MINECRAFT:")) {
            filtered = filtered.substring(10);
        }
        try {
            // This stub turns dashes into underscores, but Bukkit strips them with other non-word
            // characters. legacyName is ignored.
            return valueOf(filtered.replaceAll("[\\s-]+", "_"));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
