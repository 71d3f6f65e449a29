// Stand-in for the server API: a smithing table's slots: 0 template, 1 base, 2 addition, 3 result.
package org.bukkit.inventory;

import org.bukkit.Location;
import org.bukkit.event.inventory.InventoryType;

public class SmithingInventory extends Inventory {
    public SmithingInventory(Location location) {
        super(null, InventoryType.SMITHING, 4, location, null);
    }

    public ItemStack getResult() {
        return getItem(3);
    }
}
