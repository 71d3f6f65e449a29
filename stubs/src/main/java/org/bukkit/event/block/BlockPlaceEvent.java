// Stand-in for the server API: a player placed a block from a hand.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.CancellableEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

/**
 * The placed block is stored but, unlike in Bukkit, not returned by any getter.
 */
public class BlockPlaceEvent extends CancellableEvent {
    private final Block block;
    private final ItemStack itemInHand;
    private final Player player;
    private final EquipmentSlot hand;

    public BlockPlaceEvent(Block block, ItemStack itemInHand, Player player, EquipmentSlot hand) {
        this.block = block;
        this.itemInHand = itemInHand;
        this.player = player;
        this.hand = hand;
    }

    public ItemStack getItemInHand() {
        return itemInHand;
    }

    public Player getPlayer() {
        return player;
    }

    public EquipmentSlot getHand() {
        return hand;
    }
}
