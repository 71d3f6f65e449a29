/*
 * Tests the refill upgrade and the tool swapper by firing Bukkit events directly. withBackpack
 * builds an iron backpack with one upgrade and fills its slots 0, 1, 2 and so on from the given
 * stacks through the /bp view. It then parks the backpack in hotbar slot 8 and records it in the
 * field, so stored() can decode the backpack's contents after each event. Refills are checked one
 * tick after the place or consume event. Tool swaps are checked right away and trade the held item
 * into the slot the tool left.
 */
package org.bg52.probablybackpacks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.UUID;

import org.bg52.probablybackpacks.data.BackpackData;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

/** Jobs 16 and 17: refill and tool swapper, and the tool tiers. */
class ToolAndRefillTest extends ServerTest {
    /**
     * Set by withBackpack; stored() reads it, so each test calls withBackpack first.
     */
    private ItemStack backpack;

    /** A backpack with the upgrade and the stacks, moved to hotbar slot 8; the hand (slot 0) left empty. */
    private Player withBackpack(String upgrade, ItemStack... stacks) {
        Player player = joinWithBackpack("Steve", "iron_backpack");
        installUpgrades(player, upgrade);
        server.dispatchCommand(player, "bp");
        for (int i = 0; i < stacks.length; i++) {
            player.setItemOnCursor(stacks[i]);
            // Argument i goes into backpack slot i, so stored()[i] later refers to what the i-th
            // argument was.
            click(player, i, ClickType.LEFT);
        }
        player.closeInventory();
        backpack = player.getInventory().getItemInMainHand();
        // The backpack stays in the inventory but leaves the hand, so the hand is free for the
        // items the events use.
        player.getInventory().setItem(8, backpack);
        player.getInventory().setItemInMainHand(null);
        return player;
    }

    private ItemStack[] stored() {
        return BackpackData.fromBase64(dataOf(backpack).getItemsBase64());
    }

    private Block block(Player player, Material type) {
        // Every test reuses the block at (1, 64, 0); setType turns it into whatever the next event
        // needs.
        Block block = player.getWorld().getBlockAt(1, 64, 0);
        block.setType(type);
        return block;
    }

    @Test
    void placingOrEatingTheLastItemInHandRefillsItATickLater() {
        Player player = withBackpack("refill_upgrade", new ItemStack(Material.STONE, 30), new ItemStack(Material.BREAD, 5));
        ItemStack last = new ItemStack(Material.STONE);
        player.getInventory().setItemInMainHand(last);
        call(new BlockPlaceEvent(block(player, Material.STONE), last, player, EquipmentSlot.HAND));
        // Empties the hand as the spent last item would. The refill must then fill it within one
        // tick.
        player.getInventory().setItemInMainHand(null);
        tick(1);
        assertEquals(new ItemStack(Material.STONE, 30), player.getInventory().getItemInMainHand());
        // The whole stack of 30 stone leaves the backpack, so its slot 0 is now empty.
        assertNull(stored()[0]);

        ItemStack bread = new ItemStack(Material.BREAD);
        player.getInventory().setItemInMainHand(bread);
        // The event gets a clone, so it does not hold the same object as the hand that is cleared
        // next.
        call(new PlayerItemConsumeEvent(player, bread.clone()));
        player.getInventory().setItemInMainHand(null);
        tick(1);
        assertEquals(new ItemStack(Material.BREAD, 5), player.getInventory().getItemInMainHand());
    }

    @Test
    void leftClickingABlockOrHittingBringsTheBestToolHotbarBeforeBackpack() {
        Player player = withBackpack("tool_swapper", new ItemStack(Material.IRON_PICKAXE),
                new ItemStack(Material.DIAMOND_PICKAXE), new ItemStack(Material.DIAMOND_SWORD));
        player.getInventory().setItemInMainHand(new ItemStack(Material.DIRT, 3));
        call(new PlayerInteractEvent(player, Action.LEFT_CLICK_BLOCK, player.getInventory().getItemInMainHand(),
                block(player, Material.STONE)));
        // The diamond pickaxe wins over the iron one. The three dirt that were held go into the
        // diamond pickaxe's old slot, backpack slot 1.
        assertEquals(new ItemStack(Material.DIAMOND_PICKAXE), player.getInventory().getItemInMainHand());
        assertEquals(new ItemStack(Material.DIRT, 3), stored()[1]);
        assertEquals("§6Tool swapped: §ediamond pickaxe", lastMessage(player));

        // A wooden sword already on the hotbar is picked over the diamond sword in the backpack.
        // The held slot moves to 4, and backpack slot 2 keeps the diamond sword.
        player.getInventory().setItem(4, new ItemStack(Material.WOODEN_SWORD));
        Entity zombie = new Entity("Zombie", UUID.randomUUID(), player.getLocation().add(1, 0, 0));
        call(new EntityDamageByEntityEvent(player, zombie));
        assertEquals(4, player.getInventory().getHeldItemSlot());
        assertEquals(new ItemStack(Material.DIAMOND_SWORD), stored()[2]);

        // the backpack itself in hand stays there and out of its own contents
        player.getInventory().setItem(0, null);
        player.getInventory().setHeldItemSlot(8);
        // With the backpack itself held, a left click on stone swaps nothing: the iron pickaxe
        // stays in backpack slot 0.
        call(new PlayerInteractEvent(player, Action.LEFT_CLICK_BLOCK, backpack, block(player, Material.STONE)));
        assertEquals(backpack, player.getInventory().getItemInMainHand());
        assertEquals(new ItemStack(Material.IRON_PICKAXE), stored()[0]);
    }

    @Test
    void theBestTierWinsAndTheRightToolFitsEachBlock() {
        Player player = withBackpack("tool_swapper", new ItemStack(Material.STONE_PICKAXE),
                new ItemStack(Material.NETHERITE_PICKAXE), new ItemStack(Material.WOODEN_PICKAXE),
                new ItemStack(Material.IRON_SHOVEL), new ItemStack(Material.IRON_AXE));
        // With an empty hand, dirt takes the shovel, a log takes the axe, and stone takes the best
        // of the three pickaxes (netherite over stone and wooden). The hand is emptied after each
        // check so the next swap starts from nothing.
        call(new PlayerInteractEvent(player, Action.LEFT_CLICK_BLOCK, null, block(player, Material.DIRT)));
        assertEquals(new ItemStack(Material.IRON_SHOVEL), player.getInventory().getItemInMainHand());
        player.getInventory().setItemInMainHand(null);
        call(new PlayerInteractEvent(player, Action.LEFT_CLICK_BLOCK, null, block(player, Material.OAK_LOG)));
        assertEquals(new ItemStack(Material.IRON_AXE), player.getInventory().getItemInMainHand());
        player.getInventory().setItemInMainHand(null);
        call(new PlayerInteractEvent(player, Action.LEFT_CLICK_BLOCK, null, block(player, Material.STONE)));
        assertEquals(new ItemStack(Material.NETHERITE_PICKAXE), player.getInventory().getItemInMainHand());
    }
}
