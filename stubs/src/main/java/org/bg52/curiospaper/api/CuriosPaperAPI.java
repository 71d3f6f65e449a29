// Stand-in for the accessory plugin's API: its item registry, recipes, mob drops and equip slots work;
// models and resource packs are only kept.
package org.bg52.curiospaper.api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bg52.curiospaper.data.ItemData;
import org.bg52.curiospaper.data.MobDropData;
import org.bg52.curiospaper.data.RecipeData;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;

public class CuriosPaperAPI {
    private final NamespacedKey itemIdKey = new NamespacedKey("curiospaper", "item_id");
    private final Map<String, ItemData> items = new HashMap<>();
    private final Set<String> hiddenItems = new HashSet<>();
    private final Map<UUID, Map<String, ItemStack[]>> equipped = new HashMap<>();
    private final List<Object> modelConfigs = new ArrayList<>();
    private final List<JavaPlugin> resourcePackPlugins = new ArrayList<>();

    /** The persistent-data key under which an item stack holds its registered id. */
    public NamespacedKey getItemIdKey() {
        return itemIdKey;
    }

    /** A copy of what the player wears in the slot type at that index, or null. */
    public ItemStack getEquippedItem(Player player, String slotType, int index) {
        ItemStack[] slots = equipped.getOrDefault(player.getUniqueId(), Map.of()).get(slotType);
        return slots == null || slots[index] == null ? null : slots[index].clone();
    }

    public void setEquippedItem(Player player, String slotType, int index, ItemStack item) {
        ItemStack[] slots = equipped.computeIfAbsent(player.getUniqueId(), id -> new HashMap<>())
                .computeIfAbsent(slotType, type -> new ItemStack[9]);
        slots[index] = item == null ? null : item.clone();
    }

    /** Registers a new item id; null when the id is taken. */
    public ItemData createItem(JavaPlugin owner, String itemId) {
        if (items.containsKey(itemId)) return null;
        ItemData data = new ItemData(itemId);
        items.put(itemId, data);
        return data;
    }

    public ItemData getItemData(String itemId) {
        return items.get(itemId);
    }

    /** The registry lives in memory, so the item is saved as soon as it is changed. */
    public void saveItemData(String itemId) {
    }

    public void setItemHidden(String itemId, boolean hidden) {
        if (hidden) hiddenItems.add(itemId);
        else hiddenItems.remove(itemId);
    }

    public void registerItemRecipe(String itemId, RecipeData recipe) {
        items.get(itemId).getRecipes().add(recipe);
    }

    public void registerItemMobDrop(String itemId, MobDropData drop) {
        items.get(itemId).getMobDrops().add(drop);
    }

    /** A stack of the item's material with its name, lore, model data, model and id; null for an unknown id. */
    public ItemStack createItemStack(String itemId) {
        ItemData data = items.get(itemId);
        if (data == null) return null;
        ItemStack stack = new ItemStack(Material.valueOf(data.getMaterial()));
        ItemMeta meta = stack.getItemMeta();
        meta.setDisplayName(data.getDisplayName());
        meta.setLore(data.getLore());
        meta.setCustomModelData(data.getCustomModelData());
        if (data.getItemModel() != null) meta.setItemModel(NamespacedKey.fromString(data.getItemModel()));
        meta.getPersistentDataContainer().set(itemIdKey, PersistentDataType.STRING, itemId);
        stack.setItemMeta(meta);
        return stack;
    }

    public void setItemModelConfig(String itemId, boolean enabled, String material, Integer customModelData,
            String itemModel, String slotModel, float rotation) {
        modelConfigs.add(List.of(itemId, enabled, String.valueOf(material), String.valueOf(customModelData),
                String.valueOf(itemModel)));
    }

    public void setMobDropModelConfig(String itemId, String entityType, boolean enabled, String material,
            Integer customModelData, String itemModel) {
        modelConfigs.add(List.of(itemId, entityType, enabled, String.valueOf(material), String.valueOf(customModelData),
                String.valueOf(itemModel)));
    }

    /** Models are not rendered in the stand-in. */
    public void refreshModels(Player player) {
    }

    public void registerResourcePackAssetsFromJar(JavaPlugin plugin) {
        resourcePackPlugins.add(plugin);
    }
}
