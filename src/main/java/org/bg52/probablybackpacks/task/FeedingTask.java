/*
 * Feeds players who are registered for feeding and below full hunger, using food stored in their
 * active backpack, at most one item per player per run. run walks the manager's feeding-player set
 * and skips players who are offline, at 20 food, or have no active feeding backpack. attemptFeed
 * decodes the stored items and scores each known food by hunger plus saturation from FoodUtil. It
 * asks the manager to consume the best slot, then applies hunger, saturation, effects and a burp
 * sound.
 */
package org.bg52.probablybackpacks.task;

import java.util.UUID;

import org.bg52.curiospaper.api.CuriosPaperAPI;
import org.bg52.probablybackpacks.ProbablyBackpacks;
import org.bg52.probablybackpacks.data.BackpackData;
import org.bg52.probablybackpacks.manager.BackpackManager;
import org.bg52.probablybackpacks.util.FoodUtil;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.scheduler.BukkitRunnable;

public class FeedingTask extends BukkitRunnable {
    private final BackpackManager backpackManager;
    
    public FeedingTask(ProbablyBackpacks plugin, BackpackManager backpackManager, CuriosPaperAPI curiosApi) {
        this.backpackManager = backpackManager;
    }
    
    @Override
    public void run() {
        for (UUID uuid : backpackManager.getFeedingPlayers()) {
            Player player = Bukkit.getPlayer(uuid);
            if (player == null || !player.isOnline()) continue;
            
            // 20 is the food cap; the same ceiling is applied when adding hunger below.
            if (player.getFoodLevel() >= 20) continue;
            
            BackpackData data = backpackManager.getActiveBackpackWithFeeding(player);
            if (data == null) continue;
            
            attemptFeed(player, data);
        }
    }
    
    private boolean attemptFeed(Player player, BackpackData data) {
        // An empty stored string gives a zero-length array, so no slot is chosen and nothing is
        // consumed.
        ItemStack[] items = data.getItemsBase64().isEmpty() ? new ItemStack[0] : BackpackData.fromBase64(data.getItemsBase64());
        
        int bestSlot = -1;
        // Any real score is at least zero, so the first food found beats -1; the strict > keeps
        // the earliest slot on ties.
        float bestVal = -1f;
        FoodUtil.FoodData bestFoodData = null;
        
        for (int i = 0; i < items.length; i++) {
            ItemStack item = items[i];
            if (item == null || item.getType() == Material.AIR) continue;
            // Potions are excluded even though they count as edible.
            if (!item.getType().isEdible() || item.getType() == Material.POTION) continue;
            
            // An edible material missing from the FoodUtil table returns null and is ignored.
            FoodUtil.FoodData fd = FoodUtil.getFoodData(item.getType());
            if (fd != null) {
                // Example: cooked beef scores 8 + 12.8 = 20.8, which beats a golden carrot at 6 +
                // 14.4 = 20.4.
                float val = fd.hunger + fd.saturation;
                if (val > bestVal) {
                    bestVal = val;
                    bestSlot = i;
                    bestFoodData = fd;
                }
            }
        }
        
        if (bestSlot != -1 && bestFoodData != null) {
            // Deduct the item and keep any open backpack view in sync
            if (backpackManager.consumeItemWithGuiSync(data, bestSlot)) {
                // Stats change only after the manager reports the item removed, so a failed
                // deduction leaves the player untouched and returns false.
                int oldFood = player.getFoodLevel();
                // Example: food 17 plus beef's 8 is clamped to 20.
                int newFood = Math.min(20, oldFood + bestFoodData.hunger);
                player.setFoodLevel(newFood);
                
                // Let saturation be min(player.foodLevel, current + added)
                float oldSat = player.getSaturation();
                // Example: old saturation 3 plus 12.8 gives 15.8, kept under a food level of 20;
                // at a food level of 10 it would be cut to 10.
                float newSat = Math.min(newFood, oldSat + bestFoodData.saturation);
                player.setSaturation(newSat);
                
                if (bestFoodData.effects != null) {
                    for (PotionEffect effect : bestFoodData.effects) {
                        player.addPotionEffect(effect);
                    }
                }
                
                player.getWorld().playSound(player.getLocation(), Sound.ENTITY_PLAYER_BURP, 0.5f, 1.0f);
                return true;
            }
        }
        
        return false;
    }
}
