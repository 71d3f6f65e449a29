// Stand-in for the accessory plugin's API: one registered item's definition, recipes and mob drops.
package org.bg52.curiospaper.data;

import java.util.ArrayList;
import java.util.List;

public class ItemData {
    private final String itemId;
    private String displayName;
    private String material = "PAPER";
    private String itemModel;
    private Integer customModelData;
    private List<String> lore;
    private String slotType;
    private List<RecipeData> recipes = new ArrayList<>();
    private final List<MobDropData> mobDrops = new ArrayList<>();

    public ItemData(String itemId) {
        this.itemId = itemId;
    }

    public String getItemId() {
        return itemId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getMaterial() {
        return material;
    }

    public void setMaterial(String material) {
        this.material = material;
    }

    public String getItemModel() {
        return itemModel;
    }

    public void setItemModel(String itemModel) {
        this.itemModel = itemModel;
    }

    public Integer getCustomModelData() {
        return customModelData;
    }

    public void setCustomModelData(int customModelData) {
        this.customModelData = customModelData;
    }

    public List<String> getLore() {
        return lore;
    }

    public void setLore(List<String> lore) {
        this.lore = lore;
    }

    public void setSlotType(String slotType) {
        this.slotType = slotType;
    }

    public List<RecipeData> getRecipes() {
        return recipes;
    }

    /** Keeps a copy, so recipes can be registered after an empty list is set. */
    public void setRecipes(List<RecipeData> recipes) {
        this.recipes = new ArrayList<>(recipes);
    }

    public List<MobDropData> getMobDrops() {
        return mobDrops;
    }
}
