// Stand-in for the accessory plugin's API: a registered item was crafted from an inventory.
package org.bg52.curiospaper.event;

import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class CuriosCraftEvent extends Event {
    private final Inventory inventory;
    private final String itemId;
    private final ItemStack result;

    public CuriosCraftEvent(Inventory inventory, String itemId, ItemStack result) {
        this.inventory = inventory;
        this.itemId = itemId;
        this.result = result;
    }

    public Inventory getInventory() {
        return inventory;
    }

    public String getItemId() {
        return itemId;
    }

    public ItemStack getResult() {
        return result;
    }
}
