// Stand-in for the server API: a player's slots: 0-8 hotbar, 9-35 storage, 36-39 boots to helmet, 40 off hand.
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.event.inventory.InventoryType;

public class PlayerInventory extends Inventory {
    private int heldSlot;

    public PlayerInventory() {
        super(null, InventoryType.PLAYER, 41, null, null);
    }

    @Override
    protected int getStorageSize() {
        return 36;
    }

    public int getHeldItemSlot() {
        return heldSlot;
    }

    /**
     * Any value is accepted here, while the server rejects a slot outside 0-8 with
     * IllegalArgumentException.
     */
    public void setHeldItemSlot(int slot) {
        heldSlot = slot;
    }

    /** An AIR stack when the hand is empty. */
    public ItemStack getItemInMainHand() {
        ItemStack item = getItem(heldSlot);
        return item == null ? new ItemStack(Material.AIR) : item;
    }

    public void setItemInMainHand(ItemStack item) {
        setItem(heldSlot, item);
    }

    /** An AIR stack when the hand is empty. */
    public ItemStack getItemInOffHand() {
        ItemStack item = getItem(40);
        return item == null ? new ItemStack(Material.AIR) : item;
    }

    public void setItemInOffHand(ItemStack item) {
        setItem(40, item);
    }

    public ItemStack getBoots() {
        return getItem(36);
    }

    public void setBoots(ItemStack item) {
        setItem(36, item);
    }

    public ItemStack getLeggings() {
        return getItem(37);
    }

    public void setLeggings(ItemStack item) {
        setItem(37, item);
    }

    public ItemStack getChestplate() {
        return getItem(38);
    }

    public void setChestplate(ItemStack item) {
        setItem(38, item);
    }

    public ItemStack getHelmet() {
        return getItem(39);
    }

    public void setHelmet(ItemStack item) {
        setItem(39, item);
    }
}
