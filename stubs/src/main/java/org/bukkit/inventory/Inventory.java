// Stand-in for the server API: numbered item slots; setItem keeps a copy, getItem hands out the kept stack.
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;

/**
 * Unlike the server API, where Inventory is an interface, this stub is a concrete class that keeps
 * its slots in an array, so code can construct and subclass it directly.
 */
public class Inventory {
    private final InventoryHolder holder;
    private final InventoryType type;
    private final ItemStack[] items;
    private final Location location;
    private final String title;
    private final List<HumanEntity> viewers = new ArrayList<>();

    public Inventory(InventoryHolder holder, InventoryType type, int size, Location location, String title) {
        this.holder = holder;
        this.type = type;
        this.items = new ItemStack[size];
        this.location = location;
        this.title = title == null ? type.getDefaultTitle() : title;
    }

    public int getSize() {
        return items.length;
    }

    /** Null for an empty slot: no stack, AIR, or an amount of 0 or less. */
    public ItemStack getItem(int index) {
        ItemStack item = items[index];
        return item == null || item.getType() == Material.AIR || item.getAmount() <= 0 ? null : item;
    }

    public void setItem(int index, ItemStack item) {
        items[index] = item == null || item.getType() == Material.AIR || item.getAmount() <= 0 ? null : item.clone();
    }

    public ItemStack[] getContents() {
        ItemStack[] contents = new ItemStack[items.length];
        for (int i = 0; i < items.length; i++) contents[i] = getItem(i);
        return contents;
    }

    /** The slots addItem and firstEmpty use. */
    protected int getStorageSize() {
        return items.length;
    }

    /** Tops up similar stacks, then fills empty slots; what does not fit comes back under its argument index. */
    public HashMap<Integer, ItemStack> addItem(ItemStack... stacks) {
        HashMap<Integer, ItemStack> leftovers = new HashMap<>();
        for (int n = 0; n < stacks.length; n++) {
            ItemStack rest = stacks[n].clone();
            int max = rest.getMaxStackSize();
            for (int i = 0; i < getStorageSize() && rest.getAmount() > 0; i++) {
                ItemStack slot = getItem(i);
                if (slot != null && slot.isSimilar(rest) && slot.getAmount() < max) {
                    int moved = Math.min(max - slot.getAmount(), rest.getAmount());
                    slot.setAmount(slot.getAmount() + moved);
                    rest.setAmount(rest.getAmount() - moved);
                }
            }
            for (int i = 0; i < getStorageSize() && rest.getAmount() > 0; i++) {
                if (getItem(i) == null) {
                    ItemStack placed = rest.clone();
                    placed.setAmount(Math.min(max, rest.getAmount()));
                    setItem(i, placed);
                    rest.setAmount(rest.getAmount() - placed.getAmount());
                }
            }
            if (rest.getAmount() > 0) leftovers.put(n, rest);
        }
        return leftovers;
    }

    public int firstEmpty() {
        for (int i = 0; i < getStorageSize(); i++) {
            if (getItem(i) == null) return i;
        }
        return -1;
    }

    public void clear() {
        for (int i = 0; i < items.length; i++) items[i] = null;
    }

    public InventoryHolder getHolder() {
        return holder;
    }

    public InventoryType getType() {
        return type;
    }

    public List<HumanEntity> getViewers() {
        return viewers;
    }

    public Location getLocation() {
        return location;
    }

    /** The title a view of this inventory shows. */
    public String getTitle() {
        return title;
    }
}
