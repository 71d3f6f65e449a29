/*
 * Compacts a backpack's stored contents when its GUI closes and its stored upgrades include a
 * compacting upgrade. Plain stacks of ingots, gems and raw ores are turned into their nine-to-one
 * block forms. A static compression map is filled once at class load; materials that depend on the
 * server's version are looked up by name and left out if absent. compactItems decodes the Base64
 * contents, processes each mapped material, and re-encodes and saves only when something changed.
 */
package org.bg52.probablybackpacks.listener;

import java.util.HashMap;
import java.util.Map;

import org.bg52.curiospaper.api.CuriosPaperAPI;
import org.bg52.probablybackpacks.ProbablyBackpacks;
import org.bg52.probablybackpacks.data.BackpackData;
import org.bg52.probablybackpacks.manager.BackpackGuiManager;
import org.bg52.probablybackpacks.manager.BackpackManager;
import org.bg52.probablybackpacks.util.VersionUtil;
import org.bukkit.Material;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;

public class CompactingUpgradeListener implements Listener {

    private final ProbablyBackpacks plugin;
    private final BackpackManager backpackManager;
    private final CuriosPaperAPI curiosApi;

    /**
     * Static and shared by all instances. HashMap order means materials are processed in no fixed
     * order, which is harmless because each input is handled independently.
     */
    private static final Map<Material, Material> compressionMap = new HashMap<>();

    static {
        initializeCompressionMap();
    }

    public CompactingUpgradeListener(ProbablyBackpacks plugin, BackpackManager backpackManager,
            CuriosPaperAPI curiosApi) {
        this.plugin = plugin;
        this.backpackManager = backpackManager;
        this.curiosApi = curiosApi;
    }

    private static void addSafeEntry(String inputName, String outputName) {
        Material input = VersionUtil.getMaterial(inputName);
        Material output = VersionUtil.getMaterial(outputName);
        // If either name does not resolve on this server, the pair is left out rather than mapped
        // to null.
        if (input != null && output != null) {
            compressionMap.put(input, output);
        }
    }

    private static void initializeCompressionMap() {
        // Basic vanilla items
        compressionMap.put(Material.COAL, Material.COAL_BLOCK);
        compressionMap.put(Material.IRON_INGOT, Material.IRON_BLOCK);
        compressionMap.put(Material.GOLD_INGOT, Material.GOLD_BLOCK);
        compressionMap.put(Material.DIAMOND, Material.DIAMOND_BLOCK);
        compressionMap.put(Material.REDSTONE, Material.REDSTONE_BLOCK);
        compressionMap.put(Material.LAPIS_LAZULI, Material.LAPIS_BLOCK);
        compressionMap.put(Material.EMERALD, Material.EMERALD_BLOCK);

        // Modern or Versioned items (using safe lookup)
        addSafeEntry("NETHERITE_INGOT", "NETHERITE_BLOCK");
        addSafeEntry("RAW_IRON", "RAW_IRON_BLOCK");
        addSafeEntry("RAW_COPPER", "RAW_COPPER_BLOCK");
        addSafeEntry("COPPER_INGOT", "COPPER_BLOCK");
        addSafeEntry("RAW_GOLD", "RAW_GOLD_BLOCK");
    }

    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        Inventory inventory = event.getInventory();

        // Only handle chest-type inventories (backpack GUIs)
        if (inventory.getType() != org.bukkit.event.inventory.InventoryType.CHEST)
            return;

        InventoryHolder rawHolder;
        try {
            rawHolder = inventory.getHolder();
        } catch (Exception e) {
            // A holder lookup that throws is treated as a non-backpack inventory, and the method
            // returns next.
            rawHolder = null;
        }

        // Only inventories opened through BackpackGuiManager carry this holder, whose uuid selects
        // the BackpackData to compact.
        if (!(rawHolder instanceof org.bg52.probablybackpacks.manager.BackpackGuiManager.BackpackHolder)) {
            return;
        }

        org.bg52.probablybackpacks.manager.BackpackGuiManager.BackpackHolder holder = (BackpackGuiManager.BackpackHolder) rawHolder;
        BackpackData data = backpackManager.getBackpackData(holder.uuid.toString());
        if (data == null) {
            return;
        }

        if (hasCompactingUpgrade(data, curiosApi)) {
            // Compacts the stored backpack contents and saves them
            compactItems(data, backpackManager);
        }
    }

    public static void compactItems(BackpackData data, BackpackManager backpackManager) {
        // Works on a decoded copy of the stored contents; nothing persists until the array is
        // re-encoded below.
        ItemStack[] items = BackpackData.fromBase64(data.getItemsBase64());
        boolean changed = false;

        for (Map.Entry<Material, Material> entry : compressionMap.entrySet()) {
            Material input = entry.getKey();
            Material output = entry.getValue();

            // Only plain stacks are compacted; a named, enchanted or tagged one keeps its data.
            int totalCount = 0;
            for (ItemStack item : items) {
                if (item != null && item.getType() == input && !item.hasItemMeta()) {
                    totalCount += item.getAmount();
                }
            }

            // Example: 23 plain iron ingots spread over stacks gives 2 blocks and a remainder of
            // 5. Every plain ingot stack is cleared, 2 iron blocks are added, and 5 ingots are put
            // back. Fewer than 9 leaves the material untouched.
            if (totalCount >= 9) {
                int blocks = totalCount / 9;
                int remainder = totalCount % 9;

                // Clear out old items
                for (int i = 0; i < items.length; i++) {
                    if (items[i] != null && items[i].getType() == input && !items[i].hasItemMeta()) {
                        items[i] = null;
                        // The flag is set only when an input stack is cleared, which happens only
                        // when at least one block is produced.
                        changed = true;
                    }
                }

                // Add blocks
                addItems(items, output, blocks);
                // Add remainder
                if (remainder > 0) {
                    // The remainder goes back after the blocks, so it can reuse the slots freed by
                    // clearing the inputs.
                    addItems(items, input, remainder);
                }
            }
        }

        if (changed) {
            data.setItemsBase64(BackpackData.toBase64(items));
            // Saves all backpacks through the manager after the compacted contents are stored back
            // on the data.
            backpackManager.saveBackpacks();
        }
    }

    /**
     * Tops up existing plain stacks of the material first, then fills empty (null or air) slots,
     * each in slot order, up to the material's max stack size. For example, 70 items with a max of
     * 64 fill one new slot with 64 and the next with 6.
     */
    private static void addItems(ItemStack[] items, Material material, int amount) {
        int maxStack = material.getMaxStackSize();

        // Try to fill existing stacks
        for (int i = 0; i < items.length && amount > 0; i++) {
            if (items[i] != null && items[i].getType() == material && !items[i].hasItemMeta()) {
                int space = maxStack - items[i].getAmount();
                if (space > 0) {
                    int toAdd = Math.min(space, amount);
                    items[i].setAmount(items[i].getAmount() + toAdd);
                    amount -= toAdd;
                }
            }
        }

        // Fill empty slots
        for (int i = 0; i < items.length && amount > 0; i++) {
            if (items[i] == null || items[i].getType() == Material.AIR) {
                int toAdd = Math.min(maxStack, amount);
                items[i] = new ItemStack(material, toAdd);
                amount -= toAdd;
            }
        }
    }

    /**
     * Static so other code can test a BackpackData without a listener instance. True only when an
     * upgrade item's curios item id is "compacting_upgrade".
     */
    public static boolean hasCompactingUpgrade(BackpackData data, CuriosPaperAPI curiosApi) {
        ItemStack[] upgrades = data.getUpgradesAsItems();
        if (upgrades == null)
            return false;
        for (ItemStack upg : upgrades) {
            if (upg != null && upg.getType() != Material.AIR && upg.hasItemMeta()) {
                org.bukkit.persistence.PersistentDataContainer pdc = upg.getItemMeta().getPersistentDataContainer();
                String id = pdc.get(curiosApi.getItemIdKey(), PersistentDataType.STRING);
                if ("compacting_upgrade".equals(id)) {
                    return true;
                }
            }
        }
        return false;
    }
}
