/*
 * Diverts items a player picks up into a backpack whose stored upgrades include a pickup or magnet
 * upgrade. The item in the "back" curios slot at index 0 is tried first, then each slot of the
 * player's inventory in order. A candidate must be a backpack with a UUID and BackpackData. The
 * first one that has the upgrade and whose attemptPickup call succeeds takes the item, and the
 * regular pickup is cancelled.
 */
package org.bg52.probablybackpacks.listener;

import org.bg52.curiospaper.api.CuriosPaperAPI;
import org.bg52.probablybackpacks.ProbablyBackpacks;
import org.bg52.probablybackpacks.data.BackpackData;
import org.bg52.probablybackpacks.manager.BackpackManager;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;

public class BackpackPickupListener implements Listener {

    private final ProbablyBackpacks plugin;
    private final BackpackManager backpackManager;
    private final CuriosPaperAPI curiosApi;

    public BackpackPickupListener(ProbablyBackpacks plugin, BackpackManager backpackManager, CuriosPaperAPI curiosApi) {
        this.plugin = plugin;
        this.backpackManager = backpackManager;
        this.curiosApi = curiosApi;
    }

    @EventHandler
    public void onPickup(EntityPickupItemEvent event) {
        // Pickups already cancelled by another listener are left alone.
        if (event.isCancelled())
            return;
        // Only players have curios slots and inventories searched here.
        if (!(event.getEntity() instanceof Player))
            return;

        Player player = (Player) event.getEntity();
        org.bukkit.entity.Item itemEntity = event.getItem();
        ItemStack itemStack = itemEntity.getItemStack();

        // Check backpacks in this order:
        // 1. Equipped backpack (Curios slot 0)
        // 2. Backpacks in player inventory

        // 1. Check Equipped Backpack
        ItemStack backItem = curiosApi.getEquippedItem(player, "back", 0);
        if (tryAddToBackpack(backItem, itemStack, event)) {
            return;
        }

        // 2. Check Player Inventory
        ItemStack[] contents = player.getInventory().getContents();
        // Scanning stops at the first backpack that accepts the item. After a failed attempt, the
        // loop also ends once the ground stack's amount is zero or below.
        for (int i = 0; i < contents.length; i++) {
            ItemStack invItem = contents[i];
            if (tryAddToBackpack(invItem, itemStack, event)) {
                return;
            }

            // If fully picked up, stop.
            if (itemStack.getAmount() <= 0) {
                break;
            }
        }
    }

    private boolean tryAddToBackpack(ItemStack backpackItem, ItemStack itemToPickup, EntityPickupItemEvent event) {
        if (!backpackManager.isBackpack(backpackItem))
            return false;

        // The UUID links the item to its BackpackData, so a backpack item without one cannot be
        // used for pickup.
        String uuidStr = getBackpackUuid(backpackItem);
        if (uuidStr == null)
            return false;

        BackpackData data = backpackManager.getBackpackData(uuidStr);
        if (data == null)
            return false;

        // Ensure backpack has Pickup Upgrade
        if (!hasPickupUpgrade(data)) {
            return false;
        }

        // Try to add to this backpack
        if (backpackManager.attemptPickup((Player) event.getEntity(), event.getItem(), data)) {
            // Picked up into the backpack; cancel the regular pickup.
            event.setCancelled(true);
            // Returning true ends the search, so the item lands in at most one backpack.
            return true;
        }

        return false;
    }

    private boolean hasPickupUpgrade(BackpackData data) {
        // Upgrades are read from the stored BackpackData, not from the backpack item itself.
        ItemStack[] upgrades = data.getUpgradesAsItems();
        if (upgrades == null)
            return false;
        for (ItemStack upg : upgrades) {
            if (upg != null && upg.getType() != Material.AIR && upg.hasItemMeta()) {
                org.bukkit.persistence.PersistentDataContainer pdc = upg.getItemMeta().getPersistentDataContainer();
                String id = pdc.get(curiosApi.getItemIdKey(), PersistentDataType.STRING);
                // Either upgrade id enables pickup. Calling equals on the literals makes a missing
                // id (null) simply fail the check.
                if ("pickup_upgrade".equals(id) || "magnet_upgrade".equals(id)) {
                    return true;
                }
            }
        }
        return false;
    }

    private String getBackpackUuid(ItemStack item) {
        // Null or meta-less items yield null, which makes tryAddToBackpack return false.
        if (item == null || !item.hasItemMeta())
            return null;
        return item.getItemMeta().getPersistentDataContainer()
                .get(backpackManager.getBackpackUuidKey(), PersistentDataType.STRING);
    }
}
