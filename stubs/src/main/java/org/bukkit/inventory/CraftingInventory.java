// Stand-in for the server API: a crafting grid; slot 0 is the result, the matrix follows (2x2 or 3x3).
package org.bukkit.inventory;

import org.bukkit.Location;
import org.bukkit.event.inventory.InventoryType;

public class CraftingInventory extends Inventory {
    public CraftingInventory(InventoryType type, Location location) {
        super(null, type, type == InventoryType.WORKBENCH ? 10 : 5, location, null);
    }

    public ItemStack[] getMatrix() {
        ItemStack[] matrix = new ItemStack[getSize() - 1];
        for (int i = 0; i < matrix.length; i++) matrix[i] = getItem(i + 1);
        return matrix;
    }

    public void setMatrix(ItemStack[] matrix) {
        for (int i = 0; i < getSize() - 1; i++) setItem(i + 1, i < matrix.length ? matrix[i] : null);
    }

    public ItemStack getResult() {
        return getItem(0);
    }

    public void setResult(ItemStack result) {
        setItem(0, result);
    }
}
