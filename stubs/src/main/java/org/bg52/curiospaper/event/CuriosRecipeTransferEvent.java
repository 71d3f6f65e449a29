// Stand-in for the accessory plugin's API: a recipe result is about to take data from a source item.
package org.bg52.curiospaper.event;

import org.bukkit.event.CancellableEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class CuriosRecipeTransferEvent extends CancellableEvent {
    private final Inventory inventory;
    private ItemStack result;
    private final ItemStack source;

    public CuriosRecipeTransferEvent(Inventory inventory, ItemStack result, ItemStack source) {
        this.inventory = inventory;
        this.result = result;
        this.source = source;
    }

    public Inventory getInventory() {
        return inventory;
    }

    public ItemStack getResult() {
        return result;
    }

    public void setResult(ItemStack result) {
        this.result = result;
    }

    public ItemStack getSource() {
        return source;
    }
}
