/*
 * Maps food materials to the hunger points, saturation and potion effects they grant. The table is
 * filled once in a static initializer when the class loads. getFoodData returns null for any
 * unlisted material. isFood additionally requires the material to be edible. FeedingTask uses
 * getFoodData to score backpack items.
 */
package org.bg52.probablybackpacks.util;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class FoodUtil {

    /**
     * Immutable per-food values; the effects list may be unmodifiable (emptyList, singletonList)
     * or fixed-size (Arrays.asList), so callers should not try to change it.
     */
    public static class FoodData {
        public final int hunger;
        public final float saturation;
        public final List<PotionEffect> effects;

        public FoodData(int hunger, float saturation) {
            // Supplies an empty list rather than null, so foods without effects can be iterated
            // safely.
            this(hunger, saturation, Collections.emptyList());
        }

        public FoodData(int hunger, float saturation, List<PotionEffect> effects) {
            this.hunger = hunger;
            this.saturation = saturation;
            this.effects = effects;
        }
    }

    /**
     * Written only during class initialization; afterwards it is only read through the two
     * lookups.
     */
    private static final Map<Material, FoodData> FOODS = new HashMap<>();

    static {
        FOODS.put(Material.GOLDEN_CARROT, new FoodData(6, 14.4f));
        // Durations are in ticks and amplifiers are zero-based, so 100, 1 means Regeneration II
        // for 5 seconds at 20 ticks per second.
        FOODS.put(Material.GOLDEN_APPLE, new FoodData(4, 9.6f, Collections.singletonList(new PotionEffect(PotionEffectType.REGENERATION, 100, 1))));
        // Regeneration II for 400 ticks and Absorption IV for 2400 ticks.
        FOODS.put(Material.ENCHANTED_GOLDEN_APPLE, new FoodData(4, 9.6f, Arrays.asList(
            new PotionEffect(PotionEffectType.REGENERATION, 400, 1),
            new PotionEffect(PotionEffectType.ABSORPTION, 2400, 3)
        )));
        FOODS.put(Material.COOKED_BEEF, new FoodData(8, 12.8f));
        FOODS.put(Material.COOKED_PORKCHOP, new FoodData(8, 12.8f));
        FOODS.put(Material.COOKED_MUTTON, new FoodData(6, 9.6f));
        FOODS.put(Material.COOKED_SALMON, new FoodData(6, 9.6f));
        FOODS.put(Material.COOKED_CHICKEN, new FoodData(6, 7.2f));
        FOODS.put(Material.COOKED_COD, new FoodData(5, 6.0f));
        FOODS.put(Material.COOKED_RABBIT, new FoodData(5, 6.0f));
        FOODS.put(Material.BREAD, new FoodData(5, 6.0f));
        FOODS.put(Material.BAKED_POTATO, new FoodData(5, 6.0f));
        FOODS.put(Material.PUMPKIN_PIE, new FoodData(8, 4.8f));
        FOODS.put(Material.CARROT, new FoodData(3, 3.6f));
        FOODS.put(Material.APPLE, new FoodData(4, 2.4f));
        FOODS.put(Material.SWEET_BERRIES, new FoodData(2, 0.4f));
        FOODS.put(Material.MELON_SLICE, new FoodData(2, 1.2f));
        FOODS.put(Material.COOKIE, new FoodData(2, 0.4f));
        FOODS.put(Material.MUSHROOM_STEW, new FoodData(6, 7.2f));
        FOODS.put(Material.RABBIT_STEW, new FoodData(10, 12.0f));
        
        // Looked up by name, since it may not exist on every server version
        Material glowBerries = VersionUtil.getMaterial("GLOW_BERRIES");
        // Skipped when the name lookup yields null, so the table then simply lacks this entry.
        if (glowBerries != null) {
            FOODS.put(glowBerries, new FoodData(2, 0.4f));
        }
    }

    public static FoodData getFoodData(Material mat) {
        return FOODS.get(mat);
    }

    public static boolean isFood(Material mat) {
        // Both conditions must hold; a listed material that is not edible is rejected.
        return FOODS.containsKey(mat) && mat.isEdible();
    }
}
