// Stand-in for the server API: a click that takes the result out of a smithing table.
package org.bukkit.event.inventory;

import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.SmithingInventory;

public class SmithItemEvent extends InventoryClickEvent {
    public SmithItemEvent(InventoryView view, InventoryType.SlotType slotType, int rawSlot, ClickType click,
            InventoryAction action) {
        super(view, slotType, rawSlot, click, action);
    }

    @Override
    public SmithingInventory getInventory() {
        return (SmithingInventory) super.getInventory();
    }
}
