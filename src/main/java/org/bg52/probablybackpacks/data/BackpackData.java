/*
 * Holds one backpack's persisted state, keyed by UUID: its contents and upgrades as Base64 strings
 * of Bukkit-serialized ItemStack arrays, plus a type, a color and a jukebox disc key. Both arrays
 * are decoded lazily into caches. Each setter that replaces a string drops the matching cache, and
 * the upgrade setters also clear the has-upgrade flags so the next check rescans. addItem and
 * resize change the cached contents and re-encode them at once. toBase64 and fromBase64 carry
 * stacks above 64 through a static PDC amount key, and a shared sentinel array, compared by
 * identity, marks data that failed to decode.
 */
package org.bg52.probablybackpacks.data;

import java.util.List;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

public class BackpackData {
    private final UUID uuid;
    /**
     * An empty string stands for an empty backpack; fromBase64 turns it into a fresh zero-length
     * array.
     */
    private String itemsBase64;
    private String upgradesBase64;
    private String type;
    private String color;
    private String jukeboxDisc; // Stores disc item key
    
    // Lazy loaded items
    private ItemStack[] cachedItems;
    /**
     * Holds whatever array it was last given; setUpgradesFromItems stores the caller's array
     * itself.
     */
    private ItemStack[] cachedUpgrades;
    
    // Cached upgrade flags, reset whenever the upgrades change
    private Boolean hasMagnet = null;
    /**
     * A null Boolean means not yet computed. Each flag is filled on first query and cleared by
     * invalidateUpgradeCache.
     */
    private Boolean hasFeeding = null;
    private Boolean hasPickup = null;
    private Boolean hasCrafting = null;
    /**
     * Callers set this through markDirty. setItemsBase64, addItem and resize clear it because each
     * leaves itemsBase64 matching the cache.
     */
    private boolean itemsDirty = false;
    
    // Key for storing real item amounts in PDC when > 64
    private static org.bukkit.NamespacedKey amountKey;

    // What fromBase64 hands out for data it cannot read; addItem and resize never write it back
    private static final ItemStack[] UNREADABLE = new ItemStack[0];

    // Defaults to a leather backpack
    public BackpackData(UUID uuid) {
        this(uuid, "leather_backpack", null);
    }

    public BackpackData(UUID uuid, String type) {
        this(uuid, type, null);
    }

    public BackpackData(UUID uuid, String type, String color) {
        this.uuid = uuid;
        this.itemsBase64 = "";
        this.upgradesBase64 = "";
        this.type = type;
        this.color = color;
        this.jukeboxDisc = null;
    }
    
    public UUID getUuid() {
        return uuid;
    }
    
    public String getColor() {
        return color;
    }
    
    public void setColor(String color) {
        this.color = color;
    }
    
    public String getJukeboxDisc() {
        return jukeboxDisc;
    }
    
    public void setJukeboxDisc(String jukeboxDisc) {
        this.jukeboxDisc = jukeboxDisc;
    }

    public String getItemsBase64() {
        return itemsBase64;
    }

    public void setItemsBase64(String itemsBase64) {
        this.itemsBase64 = itemsBase64;
        this.cachedItems = null; // Invalidate cache
        // The new string is the source of truth, so pending in-memory edits are dropped along with
        // the cache.
        this.itemsDirty = false;
    }

    public String getUpgradesBase64() {
        return upgradesBase64;
    }

    public void setUpgradesBase64(String upgradesBase64) {
        this.upgradesBase64 = upgradesBase64;
        this.cachedUpgrades = null; // Invalidate cache
        invalidateUpgradeCache();
    }

    // Helper to deserialize items
    public ItemStack[] getUpgradesAsItems() {
        if (cachedUpgrades == null) {
            cachedUpgrades = fromBase64(upgradesBase64);
        }
        return cachedUpgrades;
    }

    public void setUpgradesFromItems(ItemStack[] items) {
        this.upgradesBase64 = toBase64(items);
        // The array is stored by reference. Later edits to it show up in getUpgradesAsItems but
        // not in upgradesBase64 until it is encoded again.
        this.cachedUpgrades = items;
        invalidateUpgradeCache();
    }
    
    private void invalidateUpgradeCache() {
        this.hasMagnet = null;
        this.hasFeeding = null;
        this.hasPickup = null;
        this.hasCrafting = null;
    }
    
    public String getType() {
        return type;
    }
    
    public void setType(String type) {
        this.type = type;
    }

    // Upgrade Checks
    public boolean hasMagnetUpgrade(org.bg52.curiospaper.api.CuriosPaperAPI api) {
        if (hasMagnet == null) {
            // The result is cached against whichever API was passed on the first call; later calls
            // ignore their argument until the upgrades change.
            hasMagnet = checkUpgrade(api, "magnet_upgrade");
        }
        return hasMagnet;
    }

    public boolean hasFeedingUpgrade(org.bg52.curiospaper.api.CuriosPaperAPI api) {
        if (hasFeeding == null) {
            hasFeeding = checkUpgrade(api, "feeding_upgrade");
        }
        return hasFeeding;
    }

    public boolean hasCraftingUpgrade(org.bg52.curiospaper.api.CuriosPaperAPI api) {
        if (hasCrafting == null) {
            hasCrafting = checkUpgrade(api, "crafting_station");
        }
        return hasCrafting;
    }

    public boolean hasPickupUpgrade(org.bg52.curiospaper.api.CuriosPaperAPI api) {
        if (hasPickup == null) {
             // A magnet upgrade also counts as pickup. The result is cached on its own, so it
             // stays correct even if hasMagnet has not been computed yet.
             hasPickup = checkUpgrade(api, "pickup_upgrade") || checkUpgrade(api, "magnet_upgrade");
        }
        return hasPickup;
    }

    /**
     * Matches the CuriosPaper item-id string stored in each upgrade's PDC. Items without meta or
     * without that id are skipped.
     */
    private boolean checkUpgrade(org.bg52.curiospaper.api.CuriosPaperAPI api, String upgradeId) {
        ItemStack[] upgrades = getUpgradesAsItems();
        if (upgrades == null) return false;
        
        for (ItemStack item : upgrades) {
            if (item != null && item.hasItemMeta()) {
                String id = item.getItemMeta().getPersistentDataContainer()
                    .get(api.getItemIdKey(), org.bukkit.persistence.PersistentDataType.STRING);
                if (upgradeId.equals(id)) return true;
            }
        }
        return false;
    }

    public java.util.Map<Integer, ItemStack> addItem(ItemStack item) {
        // Uses the material's own stack limit. A caller that wants larger stacks calls the
        // two-argument overload instead.
        return addItem(item, item.getType().getMaxStackSize());
    }
    
    public void resize(int newSize) {
        if (cachedItems == null) {
            // Decoding happens here too, so resize works even when no earlier call has filled the
            // cache.
            cachedItems = fromBase64(itemsBase64);
        }
        
        // The length check runs first. The sentinel has length 0, so a request for size 0 or less
        // also returns before the sentinel test.
        if (cachedItems.length >= newSize) return; // Already large enough, never shrinks
        if (cachedItems == UNREADABLE) return; // Unreadable data is kept as stored
        
        ItemStack[] newItems = new ItemStack[newSize];
        // Existing slots keep their positions; the new tail slots stay null.
        System.arraycopy(cachedItems, 0, newItems, 0, cachedItems.length);
        
        cachedItems = newItems;
        this.itemsBase64 = toBase64(newItems);
        this.itemsDirty = false;
    }
    
    /**
     * Merges the item into the cached contents, writes the result back to itemsBase64 and returns
     * what did not fit, under key 0. For example, with maxStackSize 64, slots [stone 60, null,
     * null] and 150 stone: stacking adds 4 (146 left), the first empty slot takes 64 (82 left),
     * the second takes 64, and 18 come back as leftovers.
     */
    public java.util.Map<Integer, ItemStack> addItem(ItemStack item, int maxStackSize) {
        if (item == null) return new java.util.HashMap<>();
        
        // The cache's ItemStacks are changed in place below, so any caller holding one of them
        // sees the new amounts.
        ItemStack[] items = (cachedItems != null) ? cachedItems : (cachedItems = fromBase64(itemsBase64));
        // The caller's stack is never modified; only this clone's amount is reduced.
        ItemStack remaining = item.clone();
        // Unreadable data is kept as stored, and the whole item is left over
        if (items == UNREADABLE) return new java.util.HashMap<>(java.util.Map.of(0, remaining));
        
        // 1. Stack existing
        for (int i = 0; i < items.length; i++) {
            // isSimilar ignores amount, so any stacks that differ only in count are merged, up to
            // maxStackSize each.
            if (items[i] != null && items[i].isSimilar(remaining)) {
                int current = items[i].getAmount();
                int space = maxStackSize - current;
                
                if (space > 0) {
                    int toAdd = Math.min(space, remaining.getAmount());
                    items[i].setAmount(current + toAdd);
                    remaining.setAmount(remaining.getAmount() - toAdd);
                    if (remaining.getAmount() <= 0) break;
                }
            }
        }
        
        // 2. Fill empty slots
        if (remaining.getAmount() > 0) {
        for (int i = 0; i < items.length; i++) {
            // AIR entries count as empty. A slot that fits the whole remainder takes it and stops
            // the loop; otherwise the slot takes a full stack and the loop goes on.
            if (items[i] == null || items[i].getType() == Material.AIR) {
                if (remaining.getAmount() <= maxStackSize) {
                    items[i] = remaining.clone();
                    remaining.setAmount(0);
                    break;
                } else {
                    // Put maxStackSize in this slot
                    ItemStack copy = remaining.clone();
                    copy.setAmount(maxStackSize);
                    items[i] = copy;
                    remaining.setAmount(remaining.getAmount() - maxStackSize);
                    }
                }
            }
        }

        // Encoding runs even when nothing was placed, so the stored string always matches the
        // cache after the call.
        this.itemsBase64 = toBase64(items);
        this.itemsDirty = false;
        
        java.util.Map<Integer, ItemStack> leftovers = new java.util.HashMap<>();
        if (remaining.getAmount() > 0) {
            // Only a single remainder stack can exist, so the map never has more than one entry.
            leftovers.put(0, remaining);
        }
        return leftovers;
    }
    
    public void markDirty() {
        this.itemsDirty = true;
    }
    
    public boolean isDirty() {
        return itemsDirty;
    }

    // Serialization Utilities
    
    public static void setAmountKey(org.bukkit.NamespacedKey key) {
        amountKey = key;
    }
    
    /**
     * Writes the slot count first and then one object per slot, including null and AIR slots, so
     * fromBase64 can rebuild the same slot positions.
     */
    public static String toBase64(ItemStack[] items) {
        try {
            java.io.ByteArrayOutputStream outputStream = new java.io.ByteArrayOutputStream();
            org.bukkit.util.io.BukkitObjectOutputStream dataOutput = new org.bukkit.util.io.BukkitObjectOutputStream(outputStream);
            
            // Stacks above 64 are written capped at 64
            dataOutput.writeInt(items.length);
            
            for (ItemStack item : items) {
                if (item == null || item.getType() == Material.AIR) {
                    dataOutput.writeObject(item);
                    continue;
                }
                
                if (item.getAmount() > 64) {
                    // The live stack is cloned, so its real amount and meta stay as they are; only
                    // the written copy is capped and tagged.
                    ItemStack clone = item.clone();
                    clone.setAmount(64);
                    
                    // Store real amount in PDC
                    if (amountKey != null) {
                        org.bukkit.inventory.meta.ItemMeta meta = clone.getItemMeta();
                        meta.getPersistentDataContainer().set(amountKey, org.bukkit.persistence.PersistentDataType.INTEGER, item.getAmount());
                        clone.setItemMeta(meta);
                    }
                    
                    dataOutput.writeObject(clone);
                } else {
                    dataOutput.writeObject(item);
                }
            }
            
            dataOutput.close();
            return java.util.Base64.getEncoder().encodeToString(outputStream.toByteArray());
        } catch (Exception e) {
            e.printStackTrace();
            // An empty string decodes back to a zero-length array, not to the unreadable sentinel.
            return ""; // Empty string on failure
        }
    }

    public static ItemStack[] fromBase64(String data) {
        // A fresh array, not the sentinel, so addItem treats a new backpack as empty and resize
        // can grow it.
        if (data == null || data.isEmpty()) return new ItemStack[0];
        try {
            java.io.ByteArrayInputStream inputStream = new java.io.ByteArrayInputStream(java.util.Base64.getDecoder().decode(data));
            org.bukkit.util.io.BukkitObjectInputStream dataInput = new org.bukkit.util.io.BukkitObjectInputStream(inputStream);
            
            int size = dataInput.readInt();
            ItemStack[] items = new ItemStack[size];
            
            for (int i = 0; i < size; i++) {
                ItemStack item = (ItemStack) dataInput.readObject();
                
                if (item != null && amountKey != null && item.hasItemMeta()) {
                    org.bukkit.persistence.PersistentDataContainer pdc = item.getItemMeta().getPersistentDataContainer();
                    if (pdc.has(amountKey, org.bukkit.persistence.PersistentDataType.INTEGER)) {
                        // Reverses the cap written by toBase64. The key is then removed from the
                        // PDC so the live item matches the stack that was encoded.
                        int realAmount = pdc.get(amountKey, org.bukkit.persistence.PersistentDataType.INTEGER);
                        item.setAmount(realAmount);
                        org.bukkit.inventory.meta.ItemMeta meta = item.getItemMeta();
                        meta.getPersistentDataContainer().remove(amountKey);
                        
                        if (meta.hasLore()) {
                            List<String> lore = meta.getLore();
                            // Lore lines starting with this prefix are dropped as well. An item
                            // left with no lore gets null lore rather than an empty list.
                            if (lore.removeIf(l -> l.startsWith("§eAmount:"))) {
                                if (lore.isEmpty()) meta.setLore(null);
                                else meta.setLore(lore);
                            }
                        }
                        item.setItemMeta(meta);
                    }
                }
                items[i] = item;
            }
            
            dataInput.close();
            return items;
        } catch (Exception e) {
            e.printStackTrace();
            // Any decode failure yields an empty backpack instead of an exception; addItem and
            // resize keep the stored data rather than write the empty array over it.
            return UNREADABLE; // Fail safe
        }
    }
}
