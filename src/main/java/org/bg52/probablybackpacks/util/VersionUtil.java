package org.bg52.probablybackpacks.util;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Recipe;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Lookups for materials, classes and methods that not every server version has; each one answers
 * null or false instead of failing when the server lacks the feature.
 */
public class VersionUtil {

    /** The material of that name, upper-cased, or null where this server has no such material. */
    public static Material getMaterial(String name) {
        try {
            // Matches enum constant names only, so a namespaced form such as minecraft:stone gives
            // null.
            return Material.valueOf(name.toUpperCase());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public static boolean hasMaterial(String name) {
        return getMaterial(name) != null;
    }

    public static boolean supportsSmithItemEvent() {
        try {
            // Only the presence of the class is probed; nothing is registered here.
            Class.forName("org.bukkit.event.inventory.SmithItemEvent");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    public static String getVersionString() {
        return Bukkit.getBukkitVersion();
    }

    /**
     * The item model is set by reflection, since older servers' ItemMeta has no setItemModel; there
     * it is skipped and only the custom model data is set.
     */
    public static void setItemModelSafe(ItemMeta meta, String model, Integer customModelData) {
        if (model != null) {
            try {
                // getMethod finds the public method on the runtime class. Any failure, including a
                // model string that is not a valid key, is swallowed so the model data below is
                // still set.
                java.lang.reflect.Method setItemModel = meta.getClass().getMethod("setItemModel", NamespacedKey.class);
                setItemModel.invoke(meta, NamespacedKey.fromString(model));
            } catch (Exception ignored) {
            }
        }
        // Runs even when the model was skipped; a null customModelData clears any existing value.
        meta.setCustomModelData(customModelData);
    }

    /** Null when no vanilla recipe matches or the lookup throws. */
    public static Recipe getCraftingRecipeSafe(ItemStack[] matrix, World world) {
        try {
            return Bukkit.getCraftingRecipe(matrix, world);
        } catch (Exception e) {
            return null;
        }
    }
}
