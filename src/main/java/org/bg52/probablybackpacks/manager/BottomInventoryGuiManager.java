/*
 * Turns the player's 36 storage slots into a paged view while another inventory is open on top.
 * Opening saves a copy of those slots. Slots 0-8 then become a control row, and slots 9-35 show
 * one of three things: the saved main inventory, the saved hotbar, or a 27-entry page of a
 * backpack's serialized items. Click and drag handlers block moves of the open backpack and of
 * backpacks into backpacks, and they turn control-row clicks into page changes. Edits on the two
 * saved pages are copied back one tick later; edits on backpack pages are written to the backpack
 * data and saved at once. Closing, quitting or dying removes the state and writes the saved copy
 * back, and syncCurrentView must always run before currentPage changes.
 */
package org.bg52.probablybackpacks.manager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bg52.curiospaper.api.CuriosPaperAPI;
import org.bg52.probablybackpacks.ProbablyBackpacks;
import org.bg52.probablybackpacks.data.BackpackData;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.CraftingInventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * One instance serves every player. Each handler first looks the player up in activeStates and
 * returns early when there is no entry, so only players with an open view are affected.
 */
public class BottomInventoryGuiManager implements Listener {

    private final ProbablyBackpacks plugin;
    private final BackpackManager backpackManager;
    private final BackpackGuiManager backpackGuiManager;
    private final CuriosPaperAPI api;
    
    // Saved inventory state per-player
    private final Map<UUID, BottomGuiState> activeStates = new HashMap<>();

    public BottomInventoryGuiManager(ProbablyBackpacks plugin, BackpackManager backpackManager, BackpackGuiManager backpackGuiManager, CuriosPaperAPI api) {
        this.plugin = plugin;
        this.backpackManager = backpackManager;
        this.backpackGuiManager = backpackGuiManager;
        this.api = api;
        // Registering here makes the handlers live as soon as the object exists, without a
        // separate setup call.
        Bukkit.getPluginManager().registerEvents(this, plugin);
    }

    /**
     * While a view is open, savedInventory, not the live inventory, holds the player's real items:
     * index 0-8 is the hotbar and 9-35 is the main inventory. currentPage starts at 2, so a fresh
     * view opens on the first backpack page.
     */
    public static class BottomGuiState {
        public ItemStack[] savedInventory = new ItemStack[36];
        public UUID backpackUuid;
        /** 0 = Main Inventory, 1 = Hotbar, 2+ = Backpack Pages (Page 1 is index 2) */
        public int currentPage = 2; 
    }

    /** The player's open view state, or null when no workstation view is open. */
    public BottomGuiState getState(Player player) {
        return activeStates.get(player.getUniqueId());
    }

    public void openBottomGui(Player player, UUID backpackUuid) {
        // An open view is restored first. Without this, the snapshot below would copy the rendered
        // buttons and page contents as if they were the player's items, and the earlier saved copy
        // would be lost.
        if (activeStates.containsKey(player.getUniqueId())) {
            restoreInventory(player);
        }
        
        BottomGuiState state = new BottomGuiState();
        state.backpackUuid = backpackUuid;
        
        // Each stack is cloned, so rendering, which overwrites the live slots, cannot change the
        // saved items. Only storage slots 0-35 are copied; armor and offhand stay as they are.
        ItemStack[] currentInv = player.getInventory().getContents();
        for (int i = 0; i < 36; i++) {
            state.savedInventory[i] = currentInv[i] != null ? currentInv[i].clone() : null;
        }
        
        activeStates.put(player.getUniqueId(), state);
        render(player, state);
    }

    public void restoreInventory(Player player) {
        // The entry is removed before anything else, so a second call, for example a close
        // followed by a quit, finds nothing and returns.
        BottomGuiState state = activeStates.remove(player.getUniqueId());
        if (state == null) return;
        
        // Save whatever they have on screen when closing just to be safe
        syncCurrentView(player, state);
        
        // The saved copy overwrites all 36 slots, clearing the control row and whatever page was
        // shown.
        for (int i = 0; i < 36; i++) {
            player.getInventory().setItem(i, state.savedInventory[i]);
        }
        player.updateInventory();
    }

    private void render(Player player, BottomGuiState state) {
        // Every slot is cleared first. Any slot the chosen page does not fill, such as a backpack
        // entry with no stored item, ends up empty instead of keeping the previous page's item.
        for (int i = 0; i < 36; i++) {
            player.getInventory().setItem(i, null);
        }

        // Top row buttons
        player.getInventory().setItem(0, createButton(Material.CHEST, "§aYour Main Inventory"));
        player.getInventory().setItem(1, createButton(Material.SHULKER_BOX, "§aYour Hotbar Items"));
        player.getInventory().setItem(3, createButton(Material.ARROW, "§ePrevious Page"));
        
        // The label number is currentPage minus 1. Page index 2 reads Backpack Page 1, and index 3
        // reads Backpack Page 2.
        String pageName = state.currentPage == 0 ? "Main Inventory" : state.currentPage == 1 ? "Hotbar" : "Backpack Page " + (state.currentPage - 1);
        player.getInventory().setItem(4, createButton(Material.PAPER, "§fCurrent: §b" + pageName));
        
        player.getInventory().setItem(5, createButton(Material.ARROW, "§eNext Page"));
        // The other control slots get filler panes, so nothing picked up or moved lands there unsynced
        for (int i : new int[] {2, 6, 7, 8}) player.getInventory().setItem(i, createButton(Material.BLACK_STAINED_GLASS_PANE, " "));

        // Page 0 uses the same indexes in the live and saved arrays, so saved slot 20 shows in
        // live slot 20.
        if (state.currentPage == 0) {
            // Main inv is slots 9-35
            for (int i = 9; i < 36; i++) {
                player.getInventory().setItem(i, state.savedInventory[i]);
            }
        } else if (state.currentPage == 1) {
            // Hotbar is slots 0-8, map them to 9-17
            for (int i = 0; i < 9; i++) {
                // The hotbar is shown shifted by 9. Saved slot 0 appears in live slot 9 and saved
                // slot 8 in live slot 17, because live slots 0-8 hold the controls.
                player.getInventory().setItem(9 + i, state.savedInventory[i]);
            }
            
            // Fill the rest with filler panes
            ItemStack pane = createButton(Material.BLACK_STAINED_GLASS_PANE, " ");
            for (int i = 18; i < 36; i++) {
                player.getInventory().setItem(i, pane);
            }
        } else {
            // Backpacks
            BackpackData data = backpackManager.getBackpackData(state.backpackUuid.toString());
            // When the backpack has no data, slots 9-35 stay empty and no panes are drawn.
            if (data != null) {
                ItemStack[] bpItems = BackpackData.fromBase64(data.getItemsBase64());
                int bpPage = state.currentPage - 2;
                // Each backpack page covers 27 entries. Page index 3 is backpack page 1, which
                // starts at entry 27. Entries past the stored array length leave the slot empty,
                // and those past the backpack's size get filler panes, so nothing lands there.
                int start = bpPage * 27;
                // Example: with a stored array of 30 entries, a size of 40 and page index 3, live
                // slots 9-11 show entries 27-29, slots 12-21 stay empty, and slots 22-35 get
                // panes.
                int totalSlots = backpackManager.getBackpackSlots(data.getType());
                for (int i = 0; i < 27; i++) {
                    if (start + i < bpItems.length) {
                        player.getInventory().setItem(9 + i, bpItems[start + i]);
                    } else if (start + i >= totalSlots) {
                        player.getInventory().setItem(9 + i, createButton(Material.BLACK_STAINED_GLASS_PANE, " "));
                    }
                }
            }
        }
        
        player.updateInventory();
    }

    /**
     * Copies what the live slots show back to wherever the current page's items live. Callers run
     * it before changing currentPage, so edits land on the page they were made on and not on the
     * next one.
     */
    private void syncCurrentView(Player player, BottomGuiState state) {
        if (state.currentPage == 0) {
            // Live slots 9-35 are stored by reference into the same saved indexes.
            for (int i = 9; i < 36; i++) {
                state.savedInventory[i] = player.getInventory().getItem(i);
            }
        } else if (state.currentPage == 1) {
            // Only live slots 9-17 are read back into hotbar indexes 0-8. The panes in 18-35 are
            // never stored.
            for (int i = 0; i < 9; i++) {
                state.savedInventory[i] = player.getInventory().getItem(9 + i);
            }
        } else {
            // The data is decoded fresh from its Base64 text, changed and encoded again. When the
            // backpack has no data, nothing is written.
            BackpackData data = backpackManager.getBackpackData(state.backpackUuid.toString());
            if (data != null) {
                ItemStack[] bpItems = BackpackData.fromBase64(data.getItemsBase64());
                int bpPage = state.currentPage - 2;
                int start = bpPage * 27;
                boolean changed = false;
                // Only entries inside the stored array's length are overwritten. Live slots that
                // map to entries at or past that length are not written back here.
                for (int i = 0; i < 27; i++) {
                    if (start + i < bpItems.length) {
                        bpItems[start + i] = player.getInventory().getItem(9 + i);
                        changed = true;
                    }
                }
                // changed is set whenever the page overlaps the stored array, even when no item
                // differs, so such a page saves the backpacks on every sync.
                if (changed) {
                    data.setItemsBase64(BackpackData.toBase64(bpItems));
                    backpackManager.saveBackpacks();
                }
            }
        }
    }

    /**
     * Matches only a backpack item whose stored UUID string equals the given one. An item without
     * a stored UUID gives null, which never equals it.
     */
    private boolean isBackpackWithUuid(ItemStack item, String uuid) {
        if (item == null || item.getType() == Material.AIR) return false;
        if (!backpackManager.isBackpack(item)) return false;
        String itemUuid = getBackpackUuid(item);
        return uuid.equals(itemUuid);
    }

    /**
     * The UUID is read as a string from the item's persistent data under the backpack manager's
     * key. It is null when the item has no meta or no such entry.
     */
    private String getBackpackUuid(ItemStack item) {
        if (item != null && item.hasItemMeta()) {
            return item.getItemMeta().getPersistentDataContainer().get(backpackManager.getBackpackUuidKey(), org.bukkit.persistence.PersistentDataType.STRING);
        }
        return null;
    }

    /**
     * Shows a backpack entry's real count on a stack that cannot display it. Counts above 64 are
     * kept under the given key and in an amount lore line, and the stack shows 64. Example: 200
     * stores 200, adds the lore line for 200, and sets the amount to 64. Counts of 64 or less drop
     * the key and that lore line and show the count itself. Zero or less empties the slot.
     */
    private void updateSlotVisuals(InventoryClickEvent event, ItemStack current, int newAmount, org.bukkit.NamespacedKey key) {
        if (newAmount <= 0) {
            event.setCurrentItem(new ItemStack(Material.AIR));
            return;
        }
        ItemStack visualItem = current.clone();
        org.bukkit.inventory.meta.ItemMeta meta = visualItem.getItemMeta();
        // The limit is 64 for every material, whatever its own maximum stack size.
        if (newAmount > 64) {
            meta.getPersistentDataContainer().set(key, org.bukkit.persistence.PersistentDataType.INTEGER, newAmount);
            List<String> oldLore = meta.hasLore() ? meta.getLore() : new java.util.ArrayList<>();
            // Any earlier amount line is removed first, so at most one stays.
            oldLore.removeIf(l -> l.startsWith("§eAmount:"));
            oldLore.add("§eAmount: " + newAmount);
            meta.setLore(oldLore);
            visualItem.setItemMeta(meta);
            visualItem.setAmount(64);
        } else {
            meta.getPersistentDataContainer().remove(key);
            if (meta.hasLore()) {
                List<String> lore = meta.getLore();
                lore.removeIf(l -> l.startsWith("§eAmount:"));
                // Lore left empty after the removal is cleared entirely instead of being stored as
                // an empty list.
                if (lore.isEmpty()) meta.setLore(null); else meta.setLore(lore);
            }
            visualItem.setItemMeta(meta);
            visualItem.setAmount(newAmount);
        }
        event.setCurrentItem(visualItem);
    }

    /**
     * LOWEST priority runs this before listeners at higher priorities, so they see its
     * cancellations.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) return;
        BottomGuiState state = activeStates.get(player.getUniqueId());
        if (state == null) return;
        
        String openUuid = state.backpackUuid != null ? state.backpackUuid.toString() : null;
        
        // The open backpack is guarded against all four ways a click can move it: as the clicked
        // item, as the cursor item, as the hotbar item a number key swaps in, and as the offhand
        // item an offhand swap brings in.
        if (openUuid != null) {
            if (event.getCurrentItem() != null && isBackpackWithUuid(event.getCurrentItem(), openUuid)) {
                event.setCancelled(true);
                player.sendMessage("§cYou cannot move the open backpack!");
                return;
            }
            if (event.getCursor() != null && isBackpackWithUuid(event.getCursor(), openUuid)) {
                event.setCancelled(true);
                player.sendMessage("§cYou cannot move the open backpack!");
                return;
            }
            if (event.getClick() == org.bukkit.event.inventory.ClickType.NUMBER_KEY) {
                org.bukkit.inventory.ItemStack hotbarItem = player.getInventory().getItem(event.getHotbarButton());
                if (hotbarItem != null && isBackpackWithUuid(hotbarItem, openUuid)) {
                    event.setCancelled(true);
                    player.sendMessage("§cYou cannot move the open backpack!");
                    return;
                }
            }
            // The click type is compared by its constant name rather than by the enum value.
            if (event.getClick() != null && event.getClick().name().equals("SWAP_OFFHAND")) {
                org.bukkit.inventory.ItemStack offhandItem = player.getInventory().getItemInOffHand();
                if (offhandItem != null && isBackpackWithUuid(offhandItem, openUuid)) {
                    event.setCancelled(true);
                    player.sendMessage("§cYou cannot move the open backpack!");
                    return;
                }
            }
        }

        // Handle workbench interactions and shift-clicking from the top inventory
        if (event.isShiftClick() && event.getClickedInventory() != null && event.getClickedInventory() == event.getView().getTopInventory()) {
            ItemStack toShift = event.getCurrentItem();
            if (toShift != null && toShift.getType() != Material.AIR) {
                event.setCancelled(true); // Cancel default shift behavior because our GUI has no real storage
                
                int initialAmount = toShift.getAmount();
                // handleShiftFromWorkstation lowers toShift's amount to what did not fit, so
                // comparing it to initialAmount shows how much moved. When nothing moved, the
                // click stays cancelled and the top slot keeps its item.
                handleShiftFromWorkstation(player, toShift, state);
                
                if (toShift.getAmount() < initialAmount) {
                    event.setCurrentItem(toShift.getAmount() <= 0 ? null : toShift);
                    
                    // If it's a result slot, we need to craft more to get the next item
                    if (event.getSlotType() == InventoryType.SlotType.RESULT && event.getInventory() instanceof CraftingInventory) {
                        CraftingInventory ci = (CraftingInventory) event.getInventory();
                        // Consume ingredients of the first craft; what did not fit of it drops
                        // at the player's feet, as the grid shows a fresh result once consumed
                        consumeOneCraft(ci);
                        if (toShift.getAmount() > 0) player.getWorld().dropItem(player.getLocation(), toShift);
                        
                        // Loop to try to craft and shift as much as possible
                        while (true) {
                            // The result slot is read again after each consume because the matrix
                            // has changed. The loop ends when the grid gives no result or a batch
                            // fits only in part. A batch that fits in part still has its
                            // ingredients consumed, and its rest drops at the player's feet.
                            ItemStack nextResult = ci.getResult();
                            if (nextResult == null || nextResult.getType() == Material.AIR) {
                                break;
                            }
                            
                            // The clone is what gets reduced; the result slot's own item is not
                            // touched.
                            ItemStack toMove = nextResult.clone();
                            int amountBefore = toMove.getAmount();
                            // Example: a grid of two planks gives 4 sticks. If all 4 fit, one
                            // craft is consumed and the loop reads the next result. It stops once
                            // the grid yields nothing, or after a batch fits only in part or not
                            // at all.
                            handleShiftFromWorkstation(player, toMove, state);
                            
                            if (toMove.getAmount() < amountBefore) {
                                // We successfully moved some items
                                consumeOneCraft(ci);
                                if (toMove.getAmount() <= 0) {
                                    // All items fit, try to craft again
                                    continue;
                                }
                                player.getWorld().dropItem(player.getLocation(), toMove);
                            }
                            break; // Couldn't move everything from next batch
                        }
                    }
                }
            }
            return;
        }

        // A number key swaps with a hotbar slot, which shows a control button; backpack pages
        // handle their own clicks below.
        if (event.getClick() == org.bukkit.event.inventory.ClickType.NUMBER_KEY && (event.getClickedInventory() != player.getInventory() || state.currentPage < 2)) {
            event.setCancelled(true);
            return;
        }
        // Other clicks in the top inventory pass through unchanged, since they do not touch the
        // rendered slots.
        if (event.getClickedInventory() != player.getInventory()) return;

        int slot = event.getSlot(); // 0-35
        // Armor and offhand slots lie outside 0-35 and pass through untouched.
        if (slot < 0 || slot > 35) return;

        // Top row actions (Slots 0-8)
        if (slot >= 0 && slot <= 8) {
            // Every control-row click is cancelled. The label in slot 4 and the panes in 2, 6, 7
            // and 8 do nothing.
            event.setCancelled(true);
            if (slot == 0) {
                syncCurrentView(player, state);
                state.currentPage = 0;
                render(player, state);
            } else if (slot == 1) {
                syncCurrentView(player, state);
                state.currentPage = 1;
                render(player, state);
            } else if (slot == 3) {
                // Previous Page moves down to page 0, so it also steps from the first backpack
                // page to the hotbar page and then to main.
                if (state.currentPage > 0) {
                    syncCurrentView(player, state);
                    state.currentPage--;
                    render(player, state);
                }
            } else if (slot == 5) {
                int maxPages = 2; // At least Page 1
                BackpackData data = backpackManager.getBackpackData(state.backpackUuid.toString());
                if (data != null) {
                    ItemStack[] bpItems = BackpackData.fromBase64(data.getItemsBase64());
                    // The page count follows the stored array length, not the backpack's size.
                    // Example: 54 stored entries give 2 pages, so maxPages is 3, and Next Page
                    // stops at index 3. A 30-entry array also gives 2 pages, and an empty array
                    // gives a maxPages of 1. Without data, maxPages stays 2, so Next Page can
                    // still reach index 2.
                    int bpPages = (int) Math.ceil(bpItems.length / 27.0);
                    maxPages = 1 + bpPages;
                }
                
                if (state.currentPage < maxPages) {
                    syncCurrentView(player, state);
                    state.currentPage++;
                    render(player, state);
                }
            }
            return;
        }

        // Inventory slots 9-35 (The virtual mapped area)
        if (state.currentPage >= 2) {
            // Custom Backpack logic
            BackpackData data = backpackManager.getBackpackData(state.backpackUuid.toString());
            if (data == null) return;
            
            int bpPage = state.currentPage - 2;
            // Example: page index 3 and live slot 10 give 1 * 27 + 1 = entry 28.
            int actualBpSlot = bpPage * 27 + (slot - 9);
            
            // On backpack pages every click is cancelled and the outcome is written to the data by
            // hand. The rendered slots hold no real storage, and the panes past the real size
            // take nothing.
            event.setCancelled(true);
            // Slots past the backpack's size, which show panes, take no action. Every write below
            // therefore uses an index inside the size.
            if (actualBpSlot >= backpackManager.getBackpackSlots(data.getType())) return;
            
            // --- NESTING PREVENTION FOR OPEN BACKPACK ---
            if (backpackManager.isBackpack(event.getCursor())) {
                player.sendMessage("§cYou cannot put backpacks inside backpacks!");
                return;
            }
            if (event.getClick() == org.bukkit.event.inventory.ClickType.NUMBER_KEY) {
                org.bukkit.inventory.ItemStack hotbarItem = player.getInventory().getItem(event.getHotbarButton());
                if (backpackManager.isBackpack(hotbarItem)) {
                    player.sendMessage("§cYou cannot put backpacks inside backpacks!");
                    return;
                }
            }
            if (event.getClick() != null && event.getClick().name().equals("SWAP_OFFHAND")) {
                org.bukkit.inventory.ItemStack offhandItem = player.getInventory().getItemInOffHand();
                if (backpackManager.isBackpack(offhandItem)) {
                    player.sendMessage("§cYou cannot put backpacks inside backpacks!");
                    return;
                }
            }
            // --------------------------------------------

            if (event.isShiftClick()) {
                // Move item to the top inventory using the actual slot amount
                ItemStack clickedItem = event.getCurrentItem();
                if (clickedItem != null && clickedItem.getType() != Material.AIR) {
                    org.bukkit.inventory.Inventory topInv = event.getView().getTopInventory();
                    
                    // The real count comes from the amount key when present, because the shown
                    // stack is capped at 64. Otherwise the stack's own amount is used.
                    int realAmount = clickedItem.getAmount();
                    if (clickedItem.hasItemMeta()) {
                        org.bukkit.persistence.PersistentDataContainer pdc = clickedItem.getItemMeta().getPersistentDataContainer();
                        if (pdc.has(backpackManager.getAmountKey(), org.bukkit.persistence.PersistentDataType.INTEGER)) {
                            realAmount = pdc.get(backpackManager.getAmountKey(), org.bukkit.persistence.PersistentDataType.INTEGER);
                        }
                    }
                    
                    // We need to offer proper sized ItemStack(s) to topInv.addItem
                    ItemStack toAdd = clickedItem.clone();
                    // The marker key and amount lore line are removed so the moved stack matches
                    // ordinary items.
                    if (toAdd.hasItemMeta()) {
                        org.bukkit.inventory.meta.ItemMeta meta = toAdd.getItemMeta();
                        meta.getPersistentDataContainer().remove(backpackManager.getAmountKey());
                        List<String> lore = meta.getLore();
                        if (lore != null) {
                            lore.removeIf(l -> l.startsWith("§eAmount:"));
                            if (lore.isEmpty()) meta.setLore(null); else meta.setLore(lore);
                        }
                        toAdd.setItemMeta(meta);
                    }
                    
                    int maxStack = toAdd.getType().getMaxStackSize();
                    // One shift-click moves at most one full stack. Example: 200 stored with a
                    // limit of 64 offers 64.
                    int amountToAdd = Math.min(realAmount, maxStack);
                    toAdd.setAmount(amountToAdd);
                    
                    java.util.HashMap<Integer, ItemStack> remaining = topInv.addItem(toAdd);
                    
                    // Calculate exactly how much was added
                    int notAdded = remaining.isEmpty() ? 0 : remaining.get(0).getAmount();
                    int added = amountToAdd - notAdded;
                    
                    if (added > 0) {
                        // Example: 40 of the 64 fit, so the slot's real count goes from 200 to
                        // 160. updateSlotVisuals shows 64 with the amount line for 160.
                        int newRealAmount = realAmount - added;
                        updateSlotVisuals(event, clickedItem, newRealAmount, backpackManager.getAmountKey());
                        
                        // Update backing data
                        ItemStack[] bpItems = BackpackData.fromBase64(data.getItemsBase64());
                        int totalSlots = backpackManager.getBackpackSlots(data.getType());
                        // The stored array is padded with empty entries up to the backpack's size,
                        // so a slot past the old array length can be written.
                        if (bpItems.length < totalSlots) {
                            ItemStack[] newArray = new ItemStack[totalSlots];
                            System.arraycopy(bpItems, 0, newArray, 0, bpItems.length);
                            bpItems = newArray;
                        }
                        if (actualBpSlot >= 0 && actualBpSlot < bpItems.length) {
                            // The slot's new contents are read back from the event, which
                            // updateSlotVisuals has just set.
                            bpItems[actualBpSlot] = event.getCurrentItem();
                            data.setItemsBase64(BackpackData.toBase64(bpItems));
                            backpackManager.saveBackpacks();
                        }
                    }
                }
            } else {
                // Normal GUI clicking using shared logic
                backpackGuiManager.handleSlotClick(event, data, actualBpSlot);
                
                // Save back to data
                ItemStack[] bpItems = BackpackData.fromBase64(data.getItemsBase64());
                int totalSlots = backpackManager.getBackpackSlots(data.getType());
                if (bpItems.length < totalSlots) {
                    ItemStack[] newArray = new ItemStack[totalSlots];
                    System.arraycopy(bpItems, 0, newArray, 0, bpItems.length);
                    bpItems = newArray;
                }
                if (actualBpSlot >= 0 && actualBpSlot < bpItems.length) {
                    bpItems[actualBpSlot] = event.getCurrentItem();
                    data.setItemsBase64(BackpackData.toBase64(bpItems));
                    backpackManager.saveBackpacks();
                }
            }
            
            // Redrawing from the saved data makes the page show exactly what was stored, including
            // panes and amount lines.
            render(player, state);
            
        } else {
            // Mapped vanilla slots (0-8 map to 9-17, so this creates availability for native clicks)
            if (state.currentPage == 1 && slot >= 18) {
                event.setCancelled(true); // Block clicks on filler panes
                return;
            }
            // Just sync after it occurs by scheduling 1 tick later
            Bukkit.getScheduler().runTask(plugin, () -> syncCurrentView(player, state));
        }
    }

    @EventHandler
    public void onDrag(InventoryDragEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) return;
        BottomGuiState state = activeStates.get(player.getUniqueId());
        if (state == null) return;
        
        String openUuid = state.backpackUuid != null ? state.backpackUuid.toString() : null;
        // getOldCursor is the stack being dragged. The cursor itself may already show what remains
        // after the drag.
        ItemStack draggedItem = event.getOldCursor();

        // --- BLACKLIST CHECK ---
        if (state.currentPage >= 2 && draggedItem != null && draggedItem.getType() != Material.AIR) {
            // The blacklist check runs only when the button manager has a blacklist manager, and
            // only for backpack pages.
            if (backpackGuiManager.getBlacklistManager() != null && backpackGuiManager.getBlacklistManager().isBlacklisted(draggedItem)) {
                for (int rawSlot : event.getRawSlots()) {
                    // A raw slot belongs to the bottom view when its inventory is the player's
                    // own. convertSlot then gives its player inventory index, which is compared
                    // with the mapped range 9-35.
                    if (event.getView().getInventory(rawSlot) == player.getInventory()) {
                        int localSlot = event.getView().convertSlot(rawSlot);
                        if (localSlot >= 9 && localSlot <= 35) {
                            event.setCancelled(true);
                            player.sendMessage("§cThis item is blacklisted from backpacks.");
                            return;
                        }
                    }
                }
            }
        }

        if (openUuid != null && draggedItem != null && isBackpackWithUuid(draggedItem, openUuid)) {
            // --- OPEN BACKPACK: block dragging into any player inventory slot ---
            for (int rawSlot : event.getRawSlots()) {
                // Unlike the nesting check below, this blocks the open backpack from every player
                // inventory slot, whatever the page.
                if (event.getView().getInventory(rawSlot) == player.getInventory()) {
                    event.setCancelled(true);
                    player.sendMessage("§cYou cannot move the open backpack!");
                    return;
                }
            }
        }

        // --- NESTING PREVENTION DRAG ---
        if (state.currentPage >= 2 && draggedItem != null && backpackManager.isBackpack(draggedItem)) {
            for (int rawSlot : event.getRawSlots()) {
                if (event.getView().getInventory(rawSlot) == player.getInventory()) {
                    int localSlot = event.getView().convertSlot(rawSlot);
                    if (localSlot >= 9 && localSlot <= 35) {
                        event.setCancelled(true);
                        player.sendMessage("§cYou cannot put backpacks inside backpacks!");
                        return;
                    }
                }
            }
        }
        
        // Basic check: if dragging over prefixed/dummy mapped slots
        for (int rawSlot : event.getRawSlots()) {
            if (event.getView().getInventory(rawSlot) == player.getInventory()) {
                int localSlot = event.getView().convertSlot(rawSlot);
                // Slots 0-8 hold controls on every page, so a drag touching any of them is refused
                // as a whole.
                if (localSlot <= 8) { // Block dragging in top prefix row
                    event.setCancelled(true);
                    return;
                }
                if (state.currentPage == 1 && localSlot >= 18 && localSlot <= 35) {
                    event.setCancelled(true); // Block dragging over dummy panes
                    return;
                }
            }
        }
        // Allowed drags, including those on backpack pages, are saved through the delayed sync,
        // not written by hand as clicks are.
        Bukkit.getScheduler().runTask(plugin, () -> syncCurrentView(player, state));
    }

    @EventHandler
    public void onClose(InventoryCloseEvent event) {
        // Any inventory close ends the view while a state exists.
        if (activeStates.containsKey(event.getPlayer().getUniqueId())) {
            restoreInventory((Player) event.getPlayer());
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        if (activeStates.containsKey(event.getPlayer().getUniqueId())) {
            restoreInventory(event.getPlayer());
        }
    }

    @EventHandler
    public void onDeath(org.bukkit.event.entity.PlayerDeathEvent event) {
        if (activeStates.containsKey(event.getEntity().getUniqueId())) {
            // The drops were taken from the rendered view; the restored items drop in its place.
            List<ItemStack> shown = java.util.Arrays.asList(event.getEntity().getInventory().getContents());
            restoreInventory(event.getEntity());
            if (!event.getKeepInventory()) {
                // Each shown stack is removed from the drops by equality, which takes out buttons
                // and page contents. The restored items are then added in their place, while
                // keepInventory leaves them with the player instead.
                shown.forEach(event.getDrops()::remove);
                for (ItemStack item : event.getEntity().getInventory().getContents()) {
                    if (item != null) event.getDrops().add(item);
                }
            }
        }
    }

    /**
     * Each non-empty grid slot loses one unit whatever the recipe needs. This treats every recipe
     * as using one item per occupied cell; an emptied container, such as a bucket, stays behind.
     */
    private void consumeOneCraft(CraftingInventory ci) {
        ItemStack[] matrix = ci.getMatrix();
        for (int i = 0; i < matrix.length; i++) {
            if (matrix[i] != null && matrix[i].getType() != Material.AIR) {
                // The container is looked up before the amount is lowered. It replaces the cell
                // only when its last unit is used.
                Material container = matrix[i].getType().getCraftingRemainingItem();
                matrix[i].setAmount(matrix[i].getAmount() - 1);
                if (container != null && matrix[i].getAmount() <= 0) matrix[i] = new ItemStack(container);
            }
        }
        ci.setMatrix(matrix);
    }

    /**
     * Puts a workstation item into the saved inventory first, then into the open backpack, and
     * leaves the unplaced count in the item's amount for the caller. The target is the same
     * whatever page is shown.
     */
    private void handleShiftFromWorkstation(Player player, ItemStack item, BottomGuiState state) {
        if (item == null || item.getType() == Material.AIR) return;
        
        int initialAmount = item.getAmount();
        // 1. Try to fit in SAVED player inventory first
        int remaining = tryFitInSavedInventory(item, state);
        
        // 2. If not fit, try to add to the backpack we are looking at (only if not a backpack)
        if (remaining > 0 && !backpackManager.isBackpack(item)) {
            BackpackData data = backpackManager.getBackpackData(state.backpackUuid.toString());
            if (data != null) {
                item.setAmount(remaining);
                // The backpack manager's return value is taken as the count still not placed.
                remaining = backpackManager.addItemToBackpack(data, item);
            }
        }
        
        item.setAmount(remaining);
        
        // If we actually moved something, re-render the current page so it appears instantly
        if (remaining < initialAmount) {
            // Redrawing shows the new items at once when the affected page is the one shown.
            render(player, state);
        }
    }

    /**
     * Fills the saved copy and returns how many did not fit, without changing the item itself. It
     * first tops up similar stacks, then uses empty slots from index 0, so hotbar indexes fill
     * before main ones. Example: 20 items, a similar stack of 60 at index 2, and index 0 empty: 4
     * go to index 2 and 16 to index 0, and 0 is returned.
     */
    private int tryFitInSavedInventory(ItemStack item, BottomGuiState state) {
        int remaining = item.getAmount();
        int maxStack = item.getType().getMaxStackSize();
        
        // First pass: stack with existing
        for (int i = 0; i < 36; i++) {
            ItemStack existing = state.savedInventory[i];
            // isSimilar requires matching type and meta, so items with different names or data
            // never merge.
            if (existing != null && existing.isSimilar(item)) {
                int space = maxStack - existing.getAmount();
                if (space > 0) {
                    int toAdd = Math.min(space, remaining);
                    // Existing saved stacks are grown in place.
                    existing.setAmount(existing.getAmount() + toAdd);
                    remaining -= toAdd;
                }
            }
            if (remaining <= 0) break;
        }
        
        // Second pass: empty slots
        if (remaining > 0) {
            for (int i = 0; i < 36; i++) {
                if (state.savedInventory[i] == null || state.savedInventory[i].getType() == Material.AIR) {
                    int toAdd = Math.min(maxStack, remaining);
                    ItemStack newItem = item.clone();
                    newItem.setAmount(toAdd);
                    state.savedInventory[i] = newItem;
                    remaining -= toAdd;
                }
                if (remaining <= 0) break;
            }
        }
        
        return remaining;
    }

    /**
     * The button is a plain item with only a display name. Meta is set only when the material
     * provides one.
     */
    private ItemStack createButton(Material mat, String name) {
        ItemStack item = new ItemStack(mat);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(name);
            item.setItemMeta(meta);
        }
        return item;
    }
}
