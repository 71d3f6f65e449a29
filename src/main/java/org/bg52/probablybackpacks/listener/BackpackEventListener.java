/*
 * Gives backpacks dyed models and colors by reacting to CuriosPaper equip, mob-drop and craft
 * events. For a player's backpack, the UUID in the item's persistent data selects a BackpackData
 * record, and that record's color picks the dyed model name and custom model data from the
 * manager. For mobs, the equip handler marks the entity and may roll a random color onto it, and
 * the drop handler later reads those entity keys so the dropped item matches what the mob showed.
 * Crafting copies the color from a backpack ingredient into a result that has no UUID yet.
 */
package org.bg52.probablybackpacks.listener;

import java.util.Random;

import org.bg52.curiospaper.event.CuriosCraftEvent;
import org.bg52.curiospaper.event.CuriosMobDropEvent;
import org.bg52.curiospaper.event.CuriosMobModelEquipEvent;
import org.bg52.curiospaper.event.CuriosModelEquipEvent;
import org.bg52.probablybackpacks.ProbablyBackpacks;
import org.bg52.probablybackpacks.data.BackpackData;
import org.bg52.probablybackpacks.manager.BackpackManager;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

public class BackpackEventListener implements Listener {

    private final ProbablyBackpacks plugin;
    private final BackpackManager backpackManager;
    /**
     * Shared by both mob handlers for their 10% color rolls and for choosing the color index.
     */
    private final Random random = new Random();
    /**
     * Sixteen names, picked by nextInt(COLORS.length), so each is equally likely; they are passed
     * as the color argument to getDyedModel and getDyedCMD.
     */
    private static final String[] COLORS = {"white", "orange", "magenta", "light_blue", "yellow", "lime", "pink",
            "gray", "light_gray", "cyan", "purple", "blue", "brown", "green", "red", "black"};

    public BackpackEventListener(ProbablyBackpacks plugin, BackpackManager backpackManager) {
        this.plugin = plugin;
        this.backpackManager = backpackManager;
    }

    @EventHandler
    public void onModelEquip(CuriosModelEquipEvent event) {
        ItemStack item = event.getCuriosityStack();
        // Non-backpack items return here, so the event keeps whatever model it already carries.
        if (item == null || !backpackManager.isBackpack(item))
            return;

        String uuid = item.getItemMeta().getPersistentDataContainer()
                .get(backpackManager.getBackpackUuidKey(), PersistentDataType.STRING);
        // A backpack item without a UUID has no BackpackData to consult, so it keeps its default
        // model.
        if (uuid == null)
            return;

        BackpackData data = backpackManager.getBackpackData(uuid);
        // Uncolored backpacks stop here and render with the undyed model.
        if (data == null || data.getColor() == null)
            return;

        String color = data.getColor();
        String type = data.getType();

        String dyedModel = backpackManager.getDyedModel(type, color);
        Integer dyedCMD = backpackManager.getDyedCMD(type, color);

        // The two overrides are applied independently, so a backpack type that has only a dyed
        // model name, or only a dyed model-data number, gets just that one.
        if (dyedModel != null)
            event.setItemModel(dyedModel);
        if (dyedCMD != null)
            event.setCustomModelData(dyedCMD);
    }

    @EventHandler
    public void onMobModelEquip(CuriosMobModelEquipEvent event) {
        // Both config switches must be on, and onMobDrop checks the same pair, so the marker and
        // color keys are never written when drops cannot be dyed.
        if (!plugin.getConfigManager().isEnableDyedBackpacks() || !plugin.getConfigManager().isDyedBackpacksOnMobDrops())
            return;

        String itemId = event.getItemId();
        if (!backpackManager.isRegisteredBackpack(itemId))
            return;

        // The marker byte is set on every registered-backpack equip, even when the color roll
        // below fails; onMobDrop uses it to tell such mobs apart from ones that never equipped a
        // model.
        event.getEntity().getPersistentDataContainer().set(new org.bukkit.NamespacedKey(plugin, "wearing_backpack_model"), PersistentDataType.BYTE, (byte) 1);

        // 10% chance to customize the rendered model of the mob itself
        if (random.nextDouble() < 0.10) {
            // For example, if nextInt(16) returns 3, the color is "light_blue".
            String color = COLORS[random.nextInt(COLORS.length)];
            String dyedModel = backpackManager.getDyedModel(itemId, color);
            Integer dyedCMD = backpackManager.getDyedCMD(itemId, color);

            if (dyedModel != null)
                event.setItemModel(dyedModel);
            if (dyedCMD != null)
                event.setCustomModelData(dyedCMD);

            // Store the color so we can reuse it for the item stack drop if it exists
            event.getEntity().getPersistentDataContainer().set(new org.bukkit.NamespacedKey(plugin, "mob_backpack_color"), PersistentDataType.STRING, color);
        }
    }

    @EventHandler
    public void onMobDrop(CuriosMobDropEvent event) {
        if (!plugin.getConfigManager().isEnableDyedBackpacks() || !plugin.getConfigManager().isDyedBackpacksOnMobDrops())
            return;

        // The drop event's custom item id doubles as the backpack type passed to getDyedModel and
        // getDyedCMD.
        String itemId = event.getCustomItemId();
        if (!backpackManager.isRegisteredBackpack(itemId))
            return;

        org.bukkit.persistence.PersistentDataContainer pdc = event.getEntity().getPersistentDataContainer();
        org.bukkit.NamespacedKey colorKey = new org.bukkit.NamespacedKey(plugin, "mob_backpack_color");
        org.bukkit.NamespacedKey modelKey = new org.bukkit.NamespacedKey(plugin, "wearing_backpack_model");

        // Stays null unless a stored color exists or the fresh roll succeeds; null means the drop
        // is left undyed.
        String color = null;

        // If the mob was wearing a modified backpack, extract its color
        if (pdc.has(colorKey, PersistentDataType.STRING)) {
            // A mob that carries the marker but no color lost its equip roll; the else-if excludes
            // it, so it drops an undyed backpack with no second chance.
            color = pdc.get(colorKey, PersistentDataType.STRING);
        } 
        // Mobs that never had a backpack model rolled get their own 10% chance
        else if (!pdc.has(modelKey, PersistentDataType.BYTE)) {
            if (random.nextDouble() < 0.10) {
                color = COLORS[random.nextInt(COLORS.length)];
            }
        }

        if (color != null) {
            String dyedModel = backpackManager.getDyedModel(itemId, color);
            Integer dyedCMD = backpackManager.getDyedCMD(itemId, color);

            if (dyedModel != null)
                event.setItemModel(dyedModel);
            if (dyedCMD != null)
                event.setCustomModelData(dyedCMD);

            // Update the actual backpack color metadata inside the dropped ItemStack
            ItemStack item = event.getItem();
            // Only the model overrides apply to a dropped item without meta; the color key is
            // written only when meta is present.
            if (item != null && item.hasItemMeta()) {
                ItemMeta meta = item.getItemMeta();
                // The color is written under the manager's color key on the item meta, which is
                // separate from any UUID-keyed BackpackData record.
                meta.getPersistentDataContainer().set(backpackManager.getColorKey(), PersistentDataType.STRING, color);
                item.setItemMeta(meta);
            }
        }
    }

    @EventHandler
    public void onCraft(CuriosCraftEvent event) {
        // Handle color propagation for crafted backpacks
        ItemStack result = event.getResult();
        // Results that are not backpacks leave the craft untouched.
        if (result == null || !backpackManager.isBackpack(result))
            return;

        // If result already has a UUID, don't overwrite it
        String resUuid = result.getItemMeta().getPersistentDataContainer()
                .get(backpackManager.getBackpackUuidKey(), PersistentDataType.STRING);
        if (resUuid == null) {
            // Check ingredients for an existing backpack to copy color from
            org.bukkit.inventory.Inventory inv = event.getInventory();
            // Ingredients are scanned in slot order. Any ingredient that lacks a UUID, data or
            // color is skipped, so a later backpack can still supply the color, and the break
            // keeps the first one found.
            for (ItemStack ing : inv.getContents()) {
                if (ing != null && backpackManager.isBackpack(ing)) {
                    String ingUuid = ing.getItemMeta().getPersistentDataContainer()
                            .get(backpackManager.getBackpackUuidKey(), PersistentDataType.STRING);
                    if (ingUuid != null) {
                        BackpackData ingData = backpackManager.getBackpackData(ingUuid);
                        if (ingData != null && ingData.getColor() != null) {
                            // The result is rebuilt for the event's item id with the inherited
                            // color before the color key is also written directly.
                            backpackManager.updateBackpackItem(result, event.getItemId(), ingData.getColor());
                            // Also manually update the color key in the result meta
                            ItemMeta meta = result.getItemMeta();
                            meta.getPersistentDataContainer().set(backpackManager.getColorKey(), PersistentDataType.STRING,
                                    ingData.getColor());
                            // getItemMeta hands back a copy, so the edited meta must be set back
                            // on the result for the color key to stick.
                            result.setItemMeta(meta);
                            break;
                        }
                    }
                }
            }
        }
    }
}
