package org.bg52.probablybackpacks.listener;

import org.bg52.curiospaper.api.CuriosPaperAPI;
import org.bg52.probablybackpacks.ProbablyBackpacks;
import org.bg52.probablybackpacks.data.BackpackData;
import org.bg52.probablybackpacks.manager.BackpackManager;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/**
 * Implements the Refill Upgrade functionality.
 * When the last item in the main hand is placed or consumed, a matching stack
 * is taken from a backpack with the Refill Upgrade and put into the hand.
 */
public class RefillListener implements Listener {

    private final ProbablyBackpacks plugin;
    private final BackpackManager backpackManager;
    private final CuriosPaperAPI curiosApi;

    public RefillListener(ProbablyBackpacks plugin, BackpackManager backpackManager, CuriosPaperAPI curiosApi) {
        this.plugin = plugin;
        this.backpackManager = backpackManager;
        this.curiosApi = curiosApi;
    }

    // === Listeners ===

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockPlace(BlockPlaceEvent event) {
        // Off-hand placements never refill.
        if (event.getHand() != EquipmentSlot.HAND) return;

        Player player = event.getPlayer();
        ItemStack item = event.getItemInHand();

        // If the item is the last one in the stack (1 -> 0) and refill is active
        if (item.getAmount() == 1) {
            // Only a fast pre-check; the backpack is searched again when the task runs, so its
            // contents may have changed by then.
            if (canRefill(player)) {
                scheduleRefill(player, item.clone());
            }
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onConsume(PlayerItemConsumeEvent event) {
        Player player = event.getPlayer();
        ItemStack handItem = player.getInventory().getItemInMainHand();
        ItemStack eventItem = event.getItem();

        // Refill only when the last item of the main hand stack is being consumed
        if (handItem.isSimilar(eventItem) && handItem.getAmount() == 1) {
             if (canRefill(player)) {
                 scheduleRefill(player, eventItem.clone());
             }
        }
    }

    // === Core Logic ===

    private boolean canRefill(Player player) {
        // Check Back Slot
        ItemStack backItem = curiosApi.getEquippedItem(player, "back", 0);
        if (hasRefillUpgrade(backItem)) return true;

        // Check Inventory
        for (ItemStack item : player.getInventory().getContents()) {
            if (hasRefillUpgrade(item)) return true;
        }
        
        return false;
    }
    
    private boolean hasRefillUpgrade(ItemStack item) {
        if (!backpackManager.isBackpack(item)) return false;
        String uuidStr = getBackpackUuid(item);
        if (uuidStr == null) return false;
        
        BackpackData data = backpackManager.getBackpackData(uuidStr);
        return data != null && hasRefillUpgrade(data);
    }

    /**
     * Runs one tick later because the hand still holds the item while the MONITOR handler runs.
     */
    private void scheduleRefill(Player player, ItemStack original) {
        // Run next tick to ensure the hand state is updated (e.g. to null or air)
        plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            if (!player.isOnline()) return;
            
            ItemStack currentHand = player.getInventory().getItemInMainHand();
            // Verify hand is empty (consumed)
            if (currentHand != null && currentHand.getType() != Material.AIR && currentHand.getAmount() > 0) {
                 return; 
            }
            
            // We check back slot first
             ItemStack backItem = curiosApi.getEquippedItem(player, "back", 0);
             // Same order as canRefill: the back slot first, then inventory order, and it stops at
             // the first backpack that gives a stack.
             if (tryRefillFromBackpack(player, backItem, original)) {
                 return;
             }
             
             // Check inventory contents
             for (ItemStack item : player.getInventory().getContents()) {
                 if (tryRefillFromBackpack(player, item, original)) {
                     return;
                 }
             }
        }, 1L);
    }
    
    private boolean tryRefillFromBackpack(Player player, ItemStack backpackItem, ItemStack original) {
        if (!backpackManager.isBackpack(backpackItem)) return false;
        
        String uuidStr = getBackpackUuid(backpackItem);
        if (uuidStr == null) return false;

        BackpackData data = backpackManager.getBackpackData(uuidStr);
        if (data == null) return false;
        
        if (!hasRefillUpgrade(data)) return false;
        
        // Take a matching stack out of the backpack, or null if none
        ItemStack refilled = backpackManager.findAndTakeStack(data, original);
        
        if (refilled != null) {
            // Put it in hand.
            player.getInventory().setItemInMainHand(refilled);
            player.playSound(player.getLocation(), Sound.ENTITY_ITEM_PICKUP, 0.5f, 1.5f);
            return true;
        }
        return false;
    }

    /**
     * Upgrades without meta or with an air type are skipped; an id other than this one does not
     * count.
     */
    private boolean hasRefillUpgrade(BackpackData data) {
         ItemStack[] upgrades = data.getUpgradesAsItems();
         if (upgrades == null) return false;
         for (ItemStack upg : upgrades) {
             if (upg == null || upg.getType() == Material.AIR || !upg.hasItemMeta()) continue;
             PersistentDataContainer pdc = upg.getItemMeta().getPersistentDataContainer();
             String id = pdc.get(curiosApi.getItemIdKey(), PersistentDataType.STRING);
             if ("refill_upgrade".equals(id)) return true;
         }
         return false;
    }
    
    private String getBackpackUuid(ItemStack item) {
        if (item != null && item.hasItemMeta()) {
            return item.getItemMeta().getPersistentDataContainer()
                    .get(backpackManager.getBackpackUuidKey(), PersistentDataType.STRING);
        }
        return null;
    }
}
