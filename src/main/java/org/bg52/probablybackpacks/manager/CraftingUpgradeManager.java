/*
 * Turns the player's own 36-slot inventory into a 3x3 crafting screen. enterCraftingMode saves the
 * storage, armour and off-hand slots into savedInventories, clears the inventory, and covers every
 * slot except the nine grid slots, the result slot and the exit slot with gray panes. The click
 * and drag handlers keep items inside the grid and schedule updateCraftingResult for the next
 * tick, which shows a preview in the result slot. Clicking the preview crafts through
 * handleCraftResult. Exit, close, quit and death all go through exitCraftingMode, which restores
 * the saved inventory and hands back the grid items; savedInventories and playersInCraftingMode
 * are always filled and emptied together.
 */
package org.bg52.probablybackpacks.manager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bg52.probablybackpacks.ProbablyBackpacks;
import org.bg52.probablybackpacks.util.VersionUtil;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.Recipe;
import org.bukkit.inventory.meta.ItemMeta;

public class CraftingUpgradeManager {

    private final ProbablyBackpacks plugin;
    private final BackpackManager backpackManager;
    private final BackpackGuiManager guiManager;
    private final BlacklistManager blacklistManager;
    /**
     * Each player's saved array holds 41 entries: 0-35 are storage, 36-39 are helmet, chestplate,
     * leggings and boots, and 40 is the off-hand.
     */
    private final Map<UUID, ItemStack[]> savedInventories = new HashMap<>();
    /**
     * Every handler checks this set first, so a player who is not in it sees normal inventory
     * behaviour.
     */
    private final Set<UUID> playersInCraftingMode = new HashSet<>();

    /**
     * These are player-inventory indexes with nine slots per row: 10-12, 19-21 and 28-30 form a
     * 3x3 block in rows 1-3, columns 1-3. The array is row-major, so copying it in order gives the
     * matrix order used for recipe lookup.
     */
    private static final int[] CRAFTING_GRID_SLOTS = {10, 11, 12, 19, 20, 21, 28, 29, 30};
    /**
     * Slot 24 is row 2, column 6, and slot 35 is the last storage slot.
     */
    private static final int RESULT_SLOT = 24;
    private static final int EXIT_BUTTON_SLOT = 35;

    public CraftingUpgradeManager(ProbablyBackpacks plugin, BackpackManager backpackManager, BackpackGuiManager guiManager, BlacklistManager blacklistManager) {
        this.plugin = plugin;
        this.backpackManager = backpackManager;
        this.guiManager = guiManager;
        this.blacklistManager = blacklistManager;
    }

    public void enterCraftingMode(Player player, UUID backpackUuid) {
        // Without this check a second entry would replace the real snapshot with the pane layout,
        // and that layout would then be restored on exit.
        if (playersInCraftingMode.contains(player.getUniqueId())) {
            player.sendMessage("§eYou are already in crafting mode!");
            return;
        }

        PlayerInventory inv = player.getInventory();
        
        // The inventory is snapshotted before clear() so that nothing is lost; index 41 would be
        // out of bounds.
        ItemStack[] savedInv = new ItemStack[41];
        for (int i = 0; i < 36; i++) {
            savedInv[i] = inv.getItem(i);
        }
        savedInv[36] = inv.getHelmet();
        savedInv[37] = inv.getChestplate();
        savedInv[38] = inv.getLeggings();
        savedInv[39] = inv.getBoots();
        savedInv[40] = inv.getItemInOffHand();
        
        savedInventories.put(player.getUniqueId(), savedInv);
        playersInCraftingMode.add(player.getUniqueId());
        
        inv.clear();

        ItemStack pane = new ItemStack(Material.GRAY_STAINED_GLASS_PANE);
        ItemMeta pm = pane.getItemMeta();
        pm.setDisplayName(" ");
        pane.setItemMeta(pm);

        // The hotbar, slots 0-8, is filled with panes too, so only the grid stays usable.
        for (int i = 0; i < 36; i++) {
            if (!isCraftingGridSlot(i) && i != RESULT_SLOT && i != EXIT_BUTTON_SLOT) {
                inv.setItem(i, pane.clone());
            }
        }

        ItemStack exitBtn = new ItemStack(Material.BARRIER);
        ItemMeta em = exitBtn.getItemMeta();
        em.setDisplayName("§cExit Crafting Mode");
        exitBtn.setItemMeta(em);
        inv.setItem(EXIT_BUTTON_SLOT, exitBtn);
        
        player.updateInventory();
        player.sendMessage("§aEntered crafting mode! Click the barrier to exit.");
    }

    public void exitCraftingMode(Player player) {
        if (!playersInCraftingMode.contains(player.getUniqueId())) return;

        PlayerInventory inv = player.getInventory();
        
        // The grid is read before the restore because restoring overwrites slots 10-30 with the
        // saved items.
        ItemStack[] gridItems = new ItemStack[9];
        for (int i = 0; i < 9; i++) {
            gridItems[i] = inv.getItem(CRAFTING_GRID_SLOTS[i]);
        }

        ItemStack[] savedInv = savedInventories.get(player.getUniqueId());
        // If no snapshot exists, the grid items are still returned into whatever inventory the
        // player has now.
        if (savedInv != null) {
            for (int i = 0; i < 36; i++) {
                inv.setItem(i, savedInv[i]);
            }
            inv.setHelmet(savedInv[36]);
            inv.setChestplate(savedInv[37]);
            inv.setLeggings(savedInv[38]);
            inv.setBoots(savedInv[39]);
            inv.setItemInOffHand(savedInv[40]);
        }

        for (ItemStack item : gridItems) {
            // Panes, the barrier, backpacks and blacklisted items are not given back. Anything
            // that does not fit is dropped at the player's feet.
            if (item != null && item.getType() != Material.AIR && !item.getType().name().contains("STAINED_GLASS_PANE") && item.getType() != Material.BARRIER) {
                if (!backpackManager.isBackpack(item) && (blacklistManager == null || !blacklistManager.isBlacklisted(item))) {
                    HashMap<Integer, ItemStack> leftover = inv.addItem(item);
                    leftover.forEach((k, v) -> player.getWorld().dropItem(player.getLocation(), v));
                }
            }
        }

        // Both collections are cleared only after the restore, so a failure part-way leaves the
        // player still marked and able to exit again.
        savedInventories.remove(player.getUniqueId());
        playersInCraftingMode.remove(player.getUniqueId());
        
        player.updateInventory();
        player.sendMessage("§aExited crafting mode.");
    }
    
    public boolean isInCraftingMode(Player player) {
        return playersInCraftingMode.contains(player.getUniqueId());
    }

    /**
     * Only clicks in the player's own inventory are handled; exit and result clicks are always
     * cancelled, grid clicks other than number keys and off-hand swaps go through, and any other
     * slot is cancelled so the filler panes cannot be moved.
     */
    public void handleClick(InventoryClickEvent event) {
        Player player = (Player) event.getWhoClicked();
        if (!playersInCraftingMode.contains(player.getUniqueId())) return;
        
        // Clicks in the top inventory are not handled here.
        if (event.getClickedInventory() instanceof PlayerInventory) {
            int slot = event.getSlot();
            
            if (slot == EXIT_BUTTON_SLOT) {
                event.setCancelled(true);
                exitCraftingMode(player);
                return;
            }

            if (slot == RESULT_SLOT) {
                event.setCancelled(true);
                handleCraftResult(player);
                return;
            }

            if (isCraftingGridSlot(slot)) {
                // A number key or off-hand swap would move the item to a slot the snapshot
                // overwrites on exit.
                if (event.getClick() == org.bukkit.event.inventory.ClickType.NUMBER_KEY || event.getClick().name().equals("SWAP_OFFHAND")) {
                    event.setCancelled(true);
                    return;
                }
                if (event.isShiftClick()) {
                    ItemStack current = event.getCurrentItem();
                    if (current != null && blacklistManager != null && blacklistManager.isBlacklisted(current)) {
                        event.setCancelled(true);
                        player.sendMessage("§cThis item is blacklisted from backpacks.");
                        return;
                    }
                }
                event.setCancelled(false);
                // The click event fires before the item moves, so the preview is recomputed one
                // tick later, when the grid holds its new contents.
                Bukkit.getScheduler().runTask(plugin, () -> updateCraftingResult(player));
                return;
            }
            
            event.setCancelled(true);
        }
    }

    public void handleClose(InventoryCloseEvent event) {
        Player player = (Player) event.getPlayer();
        if (playersInCraftingMode.contains(player.getUniqueId())) {
            exitCraftingMode(player);
        }
    }

    public void handleDrag(InventoryDragEvent event) {
        Player player = (Player) event.getWhoClicked();
        if (!playersInCraftingMode.contains(player.getUniqueId())) return;

        boolean draggedInCraftingGrid = false;
        // A drag that touches any player-inventory slot outside the grid cancels the whole drag.
        // Slots in the other inventory of the view are ignored.
        for (int rawSlot : event.getRawSlots()) {
            if (event.getView().getInventory(rawSlot) instanceof PlayerInventory) {
                // convertSlot turns the view's raw index into the inventory's own slot number,
                // which is the numbering CRAFTING_GRID_SLOTS uses.
                int slot = event.getView().convertSlot(rawSlot);
                if (slot == EXIT_BUTTON_SLOT || slot == RESULT_SLOT) {
                    event.setCancelled(true);
                    return;
                }
                if (isCraftingGridSlot(slot)) {
                    draggedInCraftingGrid = true;
                } else {
                    event.setCancelled(true);
                    return;
                }
            }
        }
        if (draggedInCraftingGrid) {
            Bukkit.getScheduler().runTask(plugin, () -> updateCraftingResult(player));
        }
    }

    private boolean isCraftingGridSlot(int slot) {
        for (int s : CRAFTING_GRID_SLOTS) {
            if (slot == s) return true;
        }
        return false;
    }

    /**
     * A vanilla recipe is tried first through VersionUtil; only when none matches is the custom
     * backpack recipe tried. If neither matches, the preview slot is cleared.
     */
    private void updateCraftingResult(Player player) {
        PlayerInventory inv = player.getInventory();
        ItemStack[] matrix = new ItemStack[9];
        for (int i = 0; i < 9; i++) {
            matrix[i] = inv.getItem(CRAFTING_GRID_SLOTS[i]);
        }

        Recipe recipe = VersionUtil.getCraftingRecipeSafe(matrix, player.getWorld());
        ItemStack result = null;

        if (recipe != null) {
            result = recipe.getResult().clone();
        } else {
             result = backpackManager.matchCustomBackpackRecipe(matrix, inv);
        }

        if (result != null) {
            inv.setItem(RESULT_SLOT, result);
        } else {
            inv.setItem(RESULT_SLOT, null);
        }
    }

    /**
     * The result is recomputed from the grid rather than read from the preview slot, so a stale
     * preview can never be taken.
     */
    private void handleCraftResult(Player player) {
        PlayerInventory inv = player.getInventory();
        ItemStack[] matrix = new ItemStack[9];
        for (int i = 0; i < 9; i++) {
            matrix[i] = inv.getItem(CRAFTING_GRID_SLOTS[i]);
        }

        Recipe recipe = VersionUtil.getCraftingRecipeSafe(matrix, player.getWorld());
        ItemStack craftedItem = null;

        if (recipe != null) {
            craftedItem = recipe.getResult().clone();
        } else {
            craftedItem = backpackManager.matchCustomBackpackRecipe(matrix, inv);
        }
        
        if (craftedItem == null) {
            inv.setItem(RESULT_SLOT, null);
            return;
        }

        // This runs before the cursor checks, so isSimilar compares the cursor with the processed
        // item.
        backpackManager.processBackpackResult(craftedItem);

        ItemStack cursor = player.getItemOnCursor();
        // With 60 sticks on the cursor and a craft of 4, the cursor becomes 64. With 62 sticks the
        // total of 66 is over the stack limit, so the craft is refused and no ingredients are
        // used.
        if (cursor != null && cursor.getType() != Material.AIR) {
            if (!cursor.isSimilar(craftedItem)) {
                 player.sendMessage("§cClear your cursor first!");
                 return;
            }
            int newAmount = cursor.getAmount() + craftedItem.getAmount();
            int maxStack = cursor.getMaxStackSize();
            if (newAmount > maxStack) {
                player.sendMessage("§cCursor is full!");
                return;
            }
            cursor.setAmount(newAmount);
            player.setItemOnCursor(cursor);
        } else {
            player.setItemOnCursor(craftedItem);
        }

        // One item is taken from every occupied grid slot, whatever the recipe asks for.
        for (int slot : CRAFTING_GRID_SLOTS) {
            ItemStack item = inv.getItem(slot);
            if (item != null && item.getAmount() > 0) {
                item.setAmount(item.getAmount() - 1);
                if (item.getAmount() == 0) {
                    inv.setItem(slot, null);
                } else {
                    inv.setItem(slot, item);
                }
            }
        }
        inv.setItem(RESULT_SLOT, null);

        // The preview is rebuilt from the ingredients that remain, so repeated clicks can keep
        // crafting.
        Bukkit.getScheduler().runTask(plugin, () -> updateCraftingResult(player));
    }

    public void handleDeath(PlayerDeathEvent event) {
        Player player = event.getEntity();
        if (playersInCraftingMode.contains(player.getUniqueId())) {
            // The drops were taken from the panes, barrier and preview; the restored items drop instead.
            java.util.List<ItemStack> shown = java.util.Arrays.asList(player.getInventory().getContents());
            exitCraftingMode(player);
            if (!event.getKeepInventory()) {
                // The shown items are removed from the drops by equality, and then the restored
                // contents are added as drops in their place.
                shown.forEach(event.getDrops()::remove);
                for (ItemStack item : player.getInventory().getContents()) {
                    if (item != null) event.getDrops().add(item);
                }
            }
        }
    }
    
    public void handleQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        // Restoring on quit means the player leaves with the saved inventory instead of the panes,
        // and the per-player entries are removed.
        if (playersInCraftingMode.contains(player.getUniqueId())) {
            exitCraftingMode(player); 
        }
    }
}
