// Stand-in for the server API: an item stack lying in a world (no physics: velocity is only kept).
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.Vector;

public class Item extends Entity {
    private ItemStack stack;
    private int pickupDelay;
    private Vector velocity = new Vector(0, 0, 0);

    public Item(Location location, ItemStack stack) {
        super("Item", UUID.randomUUID(), location);
        this.stack = stack;
    }

    public ItemStack getItemStack() {
        return stack;
    }

    public void setItemStack(ItemStack stack) {
        this.stack = stack;
    }

    public void setPickupDelay(int delay) {
        pickupDelay = delay;
    }

    public Vector getVelocity() {
        return velocity.clone();
    }

    public void setVelocity(Vector velocity) {
        this.velocity = velocity.clone();
    }
}
