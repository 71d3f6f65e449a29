// Stand-in for the server API: the holder of a double chest's inventory.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public class DoubleChest implements InventoryHolder {
    private final Inventory inventory;
    private final Location location;

    public DoubleChest(Inventory inventory, Location location) {
        this.inventory = inventory;
        this.location = location;
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }

    public Location getLocation() {
        return location;
    }
}
