// Stand-in for the server API: a player-like entity with an inventory, a cursor and an open view.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.CraftingInventory;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public class HumanEntity extends Entity {
    private final PlayerInventory inventory = new PlayerInventory();
    private final InventoryView ownView = new InventoryView(new CraftingInventory(InventoryType.CRAFTING, null), this);
    private InventoryView openView = ownView;
    private ItemStack cursor;
    private GameMode gameMode = GameMode.SURVIVAL;

    public HumanEntity(String name, UUID id, Location location) {
        super(name, id, location);
    }

    public PlayerInventory getInventory() {
        return inventory;
    }

    /** An AIR stack when the cursor is empty. */
    public ItemStack getItemOnCursor() {
        return cursor == null || cursor.getAmount() <= 0 ? new ItemStack(Material.AIR) : cursor;
    }

    public void setItemOnCursor(ItemStack item) {
        cursor = item == null || item.getType() == Material.AIR || item.getAmount() <= 0 ? null : item;
    }

    public GameMode getGameMode() {
        return gameMode;
    }

    public void setGameMode(GameMode mode) {
        gameMode = mode;
    }

    /** The open view; the player's own crafting view when nothing else is open. */
    public InventoryView getOpenInventory() {
        return openView;
    }

    /** Closes the open view first, then opens one on the inventory. */
    public InventoryView openInventory(Inventory inventory) {
        // No InventoryOpenEvent fires here, unlike Bukkit, so an opening cannot be cancelled.
        closeInventory();
        openView = new InventoryView(inventory, this);
        inventory.getViewers().add(this);
        return openView;
    }

    /** Fires InventoryCloseEvent while the player is still a viewer, then goes back to the own view. */
    public void closeInventory() {
        InventoryView closing = openView;
        if (closing == ownView) return;
        // Keeps the cursor stack; a server returns it or drops it.
        openView = ownView;
        Bukkit.getPluginManager().callEvent(new InventoryCloseEvent(closing));
        closing.getTopInventory().getViewers().remove(this);
    }

    public InventoryView openWorkbench(Location location, boolean force) {
        return openInventory(new CraftingInventory(InventoryType.WORKBENCH, location));
    }
}
