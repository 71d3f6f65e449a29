// Stand-in for the server API: a block state holding an inventory.
package org.bukkit.block;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public class Container extends BlockState implements InventoryHolder {
    protected Inventory inventory;

    public Container(Block block) {
        super(block);
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }
}
