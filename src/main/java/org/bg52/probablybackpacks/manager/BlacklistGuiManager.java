/*
 * Shows a 54-slot chest GUI of the blacklisted items and lets a player edit the blacklist by
 * clicking. Opening fills the GUI from a copy of BlacklistManager's list, and the GUI is
 * recognised by its BlacklistHolder rather than its title. Clicking an item in the GUI removes it,
 * and clicking an item in the player's own inventory adds a one-count clone if no similar item is
 * already there. After each change and on close, the whole blacklist is rebuilt from the GUI slots
 * through setBlacklistedItems, which also writes the file.
 */
package org.bg52.probablybackpacks.manager;

import java.util.ArrayList;
import java.util.List;

import org.bg52.probablybackpacks.ProbablyBackpacks;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

public class BlacklistGuiManager implements Listener {

    private final ProbablyBackpacks plugin;
    private final BlacklistManager blacklistManager;
    /**
     * Shown to the player only; the handlers never compare titles.
     */
    private static final String TITLE = "§8Backpack Blacklist";

    public BlacklistGuiManager(ProbablyBackpacks plugin, BlacklistManager blacklistManager) {
        this.plugin = plugin;
        this.blacklistManager = blacklistManager;
        // Each constructed instance registers itself, so every instance handles every matching
        // inventory event.
        Bukkit.getPluginManager().registerEvents(this, plugin);
    }

    public void openBlacklistGui(Player player) {
        List<ItemStack> items = blacklistManager.getBlacklistedItems();
        // Entries past slot 53 are not shown, and because each save rebuilds the list from these
        // slots, they are not kept after the next save.
        int size = 54;

        // A new holder is made for each open, and the handlers test only its type.
        BlacklistHolder holder = new BlacklistHolder();
        Inventory inv = Bukkit.createInventory(holder, size, TITLE);

        for (int i = 0; i < items.size() && i < size; i++) {
            inv.setItem(i, items.get(i));
        }

        player.openInventory(inv);
    }

    // Marker holder identifying the blacklist GUI
    public static class BlacklistHolder implements InventoryHolder {
        @Override
        public Inventory getInventory() {
            return null;
        }
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        Inventory topInv = event.getView().getTopInventory();

        InventoryHolder holder;
        // Any exception from getHolder is treated as "not this GUI", so the handler returns
        // without touching the event.
        try {
            holder = topInv.getHolder();
        } catch (Exception e) {
            holder = null;
        }

        if (!(holder instanceof BlacklistHolder))
            return;

        // Cancelled before branching, so no click moves items in either inventory, shift-clicks
        // included; all GUI changes below are made by hand.
        event.setCancelled(true);

        Player player = (Player) event.getWhoClicked();

        // Remove item if clicking top inventory
        if (event.getClickedInventory() == topInv) {
            // getSlot is the index within the clicked inventory, which here is the top inventory,
            // so it can be passed to topInv.setItem.
            int slot = event.getSlot();
            ItemStack clickedItem = event.getCurrentItem();

            if (clickedItem != null && clickedItem.getType() != Material.AIR) {
                // Remove from GUI
                event.setCurrentItem(null);
                // The slot is cleared before saving, so the removed item is not in the contents
                // that get saved.
                topInv.setItem(slot, null);

                // Save changes to config
                saveBlacklistFromInventory(topInv);

                player.playSound(player.getLocation(), Sound.BLOCK_ANVIL_BREAK, 0.5f, 1.2f);
                player.sendMessage("§aRemoved item from blacklist.");

                // Sync client
                Bukkit.getScheduler().runTask(plugin, player::updateInventory);
            }
        }
        // Add item if clicking player inventory (Pick up)
        else if (event.getClickedInventory() == player.getInventory()) {
            ItemStack clickedItem = event.getCurrentItem();
            if (clickedItem == null || clickedItem.getType() == Material.AIR)
                return;

            // Check for duplicates
            boolean exists = false;
            // isSimilar ignores stack size, so a stack of 16 matches a stored single item of the
            // same kind.
            for (ItemStack item : topInv.getContents()) {
                if (item != null && item.isSimilar(clickedItem)) {
                    exists = true;
                    break;
                }
            }

            if (exists) {
                player.sendMessage("§cThis item is already blacklisted.");
                player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 0.5f, 1.0f);
                return;
            }

            // Find first empty slot in GUI
            int firstEmpty = topInv.firstEmpty();
            // firstEmpty returns -1 once all 54 slots are filled.
            if (firstEmpty != -1) {
                // Clone item (don't take from player)
                ItemStack toAdd = clickedItem.clone();
                toAdd.setAmount(1); // Always add single representation

                // The player's own stack is untouched, because the click was cancelled and only a
                // clone is placed.
                topInv.setItem(firstEmpty, toAdd);

                // Save changes
                saveBlacklistFromInventory(topInv);

                player.playSound(player.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 0.5f, 1.0f);
                player.sendMessage("§aAdded item to blacklist.");
            } else {
                player.sendMessage("§cBlacklist GUI is full!");
                player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 0.5f, 1.0f);
            }
        }
    }

    @EventHandler
    public void onInventoryDrag(InventoryDragEvent event) {
        Inventory topInv = event.getView().getTopInventory();

        InventoryHolder holder;
        try {
            holder = topInv.getHolder();
        } catch (Exception e) {
            holder = null;
        }

        if (holder instanceof BlacklistHolder) {
            // All drags are cancelled while this GUI is open, including drags that stay within the
            // player's own inventory.
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        Inventory topInv = event.getView().getTopInventory();

        InventoryHolder holder;
        try {
            holder = topInv.getHolder();
        } catch (Exception e) {
            holder = null;
        }

        if (holder instanceof BlacklistHolder) {
            // Saves again on every close, even when nothing changed, and the message is always
            // sent.
            saveBlacklistFromInventory(topInv);
            event.getPlayer().sendMessage("§aBackpack blacklist saved.");
        }
    }

    /**
     * Keeps non-empty slots in slot order, so gaps close up: items in slots 0, 1 and 2 with slot 1
     * removed are saved as two entries and reopen in slots 0 and 1.
     */
    private void saveBlacklistFromInventory(Inventory inv) {
        List<ItemStack> content = new ArrayList<>();
        for (ItemStack item : inv.getContents()) {
            if (item != null && item.getType() != Material.AIR) {
                content.add(item);
            }
        }
        blacklistManager.setBlacklistedItems(content);
    }
}
