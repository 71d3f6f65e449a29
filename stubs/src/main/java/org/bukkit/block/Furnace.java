// Stand-in for the server API: a furnace, blast furnace or smoker (it keeps its slots and never burns).
package org.bukkit.block;

import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.FurnaceInventory;

public class Furnace extends Container {
    public Furnace(Block block) {
        super(block);
        inventory = new FurnaceInventory(this, InventoryType.valueOf(block.getType().name()), block.getLocation());
    }

    @Override
    public FurnaceInventory getInventory() {
        return (FurnaceInventory) inventory;
    }

    public short getBurnTime() {
        return 0;
    }
}
