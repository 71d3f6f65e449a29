// Stand-in for the server API: the kinds of inventory, with the title a view of each shows by default.
package org.bukkit.event.inventory;

/**
 * Fewer types and slot types than Bukkit has.
 */
public enum InventoryType {
    CHEST("Chest"), PLAYER("Inventory"), CRAFTING("Crafting"), WORKBENCH("Crafting"), ANVIL("Repair & Name"),
    FURNACE("Furnace"), BLAST_FURNACE("Blast Furnace"), SMOKER("Smoker"), SMITHING("Upgrade Gear");

    private final String defaultTitle;

    InventoryType(String defaultTitle) {
        this.defaultTitle = defaultTitle;
    }

    public String getDefaultTitle() {
        return defaultTitle;
    }

    public enum SlotType {
        RESULT, CRAFTING, CONTAINER, QUICKBAR, OUTSIDE
    }
}
