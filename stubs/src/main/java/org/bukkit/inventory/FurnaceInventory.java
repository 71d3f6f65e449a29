// Stand-in for the server API: a furnace's slots: 0 smelting, 1 fuel, 2 result.
package org.bukkit.inventory;

import org.bukkit.Location;
import org.bukkit.event.inventory.InventoryType;

/**
 * No fuel or result getters, unlike Bukkit.
 */
public class FurnaceInventory extends Inventory {
    public FurnaceInventory(InventoryHolder holder, InventoryType type, Location location) {
        super(holder, type, 3, location, null);
    }

    public ItemStack getSmelting() {
        return getItem(0);
    }
}
