/*
 * Holds the blacklisted item stacks in memory and stores them in blacklist.yml as one Base64
 * string under items_base64, using BackpackData to encode and decode. The constructor loads the
 * file, setBlacklistedItems replaces the list and writes the file at once, and getBlacklistedItems
 * hands out a copy. isBlacklisted checks an item against each entry by type, then by similarity,
 * and finally by similarity after stripping this plugin's pb_amount data tag and the amount lore
 * lines from a clone.
 */
package org.bg52.probablybackpacks.manager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.bg52.probablybackpacks.ProbablyBackpacks;
import org.bg52.probablybackpacks.data.BackpackData;
import org.bukkit.NamespacedKey;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

public class BlacklistManager {

    private final ProbablyBackpacks plugin;
    private final File blacklistFile;
    /**
     * Null entries are never stored, because both loading and setBlacklistedItems skip them.
     */
    private final List<ItemStack> blacklistedItems = new ArrayList<>();

    public BlacklistManager(ProbablyBackpacks plugin) {
        this.plugin = plugin;
        this.blacklistFile = new File(plugin.getDataFolder(), "blacklist.yml");
        loadBlacklist();
    }

    public void loadBlacklist() {
        // Cleared first so that a reload replaces the list instead of adding to it.
        blacklistedItems.clear();
        if (!blacklistFile.exists()) {
            // Copies the bundled default file; false means an existing file is never overwritten.
            plugin.saveResource("blacklist.yml", false);
        }

        FileConfiguration config = YamlConfiguration.loadConfiguration(blacklistFile);

        List<String> simpleList = config.getStringList("blacklist");
        if (simpleList != null && !simpleList.isEmpty()) {
            // legacy list entries are read but not imported
        }

        // A missing key gives null and an empty save gives an empty string, and both leave the
        // list empty.
        String b64 = config.getString("items_base64");
        if (b64 != null && !b64.isEmpty()) {
            // Items are added only after decoding returns, so if fromBase64 throws, the list stays
            // empty and a warning is logged.
            try {
                ItemStack[] items = BackpackData.fromBase64(b64);
                if (items != null) {
                    for (ItemStack item : items) {
                        if (item != null) {
                            blacklistedItems.add(item);
                        }
                    }
                }
            } catch (Exception e) {
                plugin.getLogger().warning("Failed to load blacklist items: " + e.getMessage());
            }
        }
    }

    public void saveBlacklist() {
        // An empty list is written as an empty string rather than as an encoded empty array, which
        // loadBlacklist reads back as no items.
        if (blacklistedItems.isEmpty()) {
            // A fresh configuration is written on every save, so any other keys in the file, such
            // as the blacklist string list, are not kept.
            FileConfiguration config = new YamlConfiguration();
            config.set("items_base64", "");
            try {
                config.save(blacklistFile);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return;
        }

        ItemStack[] array = blacklistedItems.toArray(new ItemStack[0]);
        String b64 = BackpackData.toBase64(array);

        FileConfiguration config = new YamlConfiguration();
        config.set("items_base64", b64);
        try {
            config.save(blacklistFile);
        } catch (IOException e) {
            plugin.getLogger().severe("Could not save blacklist.yml: " + e.getMessage());
        }
    }

    public List<ItemStack> getBlacklistedItems() {
        return new ArrayList<>(blacklistedItems);
    }

    /**
     * Passing null clears the blacklist, and every call rewrites the file, so each GUI click
     * causes a write.
     */
    public void setBlacklistedItems(List<ItemStack> newItems) {
        blacklistedItems.clear();
        if (newItems != null) {
            for (ItemStack i : newItems) {
                if (i != null)
                    blacklistedItems.add(i);
            }
        }
        saveBlacklist();
    }

    public boolean isBlacklisted(ItemStack item) {
        // Null is never blacklisted.
        if (item == null) return false;

        for (ItemStack blacklisted : blacklistedItems) {
            if (isSimilarClean(blacklisted, item)) {
                return true;
            }
        }
        return false;
    }

    private boolean isSimilarClean(ItemStack blacklistedItem, ItemStack itemToCheck) {
        if (blacklistedItem == null || itemToCheck == null) return false;

        if (blacklistedItem.getType() != itemToCheck.getType()) return false;

        // Two items of the same type with no meta match whatever their counts, for example two
        // plain stacks of stone.
        if (!blacklistedItem.hasItemMeta() && !itemToCheck.hasItemMeta()) {
            return true;
        }

        if (blacklistedItem.isSimilar(itemToCheck)) return true;

        // Compare again with the backpack's amount tag and lore stripped
        ItemStack cleanCheck = itemToCheck.clone();
        ItemMeta meta = cleanCheck.getItemMeta();
        if (meta != null) {
            NamespacedKey amountKey = new NamespacedKey(plugin, "pb_amount");
            PersistentDataContainer pdc = meta.getPersistentDataContainer();

            boolean changed = false;
            if (pdc.has(amountKey, PersistentDataType.INTEGER)) {
                pdc.remove(amountKey);
                changed = true;
            }

            if (meta.hasLore()) {
                List<String> lore = meta.getLore();
                // removeIf returns true only when a line was removed, and emptied lore is set to
                // null so that an item whose only lore was the amount line can match an entry with
                // no lore.
                if (lore.removeIf(l -> l.startsWith("§eAmount:"))) {
                    if (lore.isEmpty()) meta.setLore(null);
                    else meta.setLore(lore);
                    changed = true;
                }
            }

            if (changed) {
                cleanCheck.setItemMeta(meta);
            }
        }

        // Only the checked item is stripped, and the blacklist entry is compared exactly as it is
        // stored.
        return blacklistedItem.isSimilar(cleanCheck);
    }
}
