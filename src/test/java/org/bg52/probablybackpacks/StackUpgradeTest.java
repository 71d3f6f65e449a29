/*
 * Tests stack upgrades, which let a backpack slot hold more than a vanilla stack. The GUI shows at
 * most 64 of an item and gives the real count in an "Amount" lore line. Clicks, shift-moves and
 * taking the upgrade out all work with real amounts. The last test calls
 * BackpackManager.getStackLimit directly for each tier and config value.
 */
package org.bg52.probablybackpacks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.List;

import org.bg52.probablybackpacks.data.BackpackData;
import org.bg52.probablybackpacks.manager.BackpackManager;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

/** Job 9: stack upgrades, and the stack limits per tier they rest on. */
class StackUpgradeTest extends ServerTest {

    /**
     * ServerTest.click applies the vanilla move afterwards only if no handler cancelled the click.
     */
    private void put(Player player, int slot, Material material, int amount, ClickType click) {
        player.setItemOnCursor(new ItemStack(material, amount));
        click(player, slot, click);
    }

    private static int count(ItemStack[] items, Material material) {
        // Skips empty slots and adds up the amounts across every slot.
        return Arrays.stream(items).filter(i -> i != null && i.getType() == material).mapToInt(ItemStack::getAmount).sum();
    }

    @Test
    void aSlotHoldsTheTierMaximumShownAs64AndClicksMoveRealAmounts() {
        Player player = joinWithBackpack("Steve", "leather_backpack");
        installUpgrades(player, "stack_upgrade_0");
        server.dispatchCommand(player, "bp");
        put(player, 0, Material.IRON_INGOT, 64, ClickType.LEFT);
        put(player, 0, Material.IRON_INGOT, 63, ClickType.LEFT);
        // 64 + 63 = 127, and one more makes 128.
        put(player, 0, Material.IRON_INGOT, 5, ClickType.RIGHT); // puts one: 128
        put(player, 0, Material.IRON_INGOT, 5, ClickType.LEFT);
        // The slot is full at 128, so the last left-click places nothing and the cursor keeps 5.
        assertEquals(new ItemStack(Material.IRON_INGOT, 5), player.getItemOnCursor(), "full at the tier's 128");
        player.closeInventory();

        server.dispatchCommand(player, "bp");
        ItemStack shown = top(player).getItem(0);
        assertEquals(64, shown.getAmount());
        assertEquals(List.of("§eAmount: 128"), shown.getItemMeta().getLore());
        player.setItemOnCursor(null);
        // Half of 128 is 64, which is also the vanilla cap.
        click(player, 0, ClickType.RIGHT); // takes half, at most a vanilla stack
        assertEquals(new ItemStack(Material.IRON_INGOT, 64), player.getItemOnCursor());
        put(player, 0, Material.IRON_INGOT, 40, ClickType.LEFT);
        // 64 left in the slot plus 40 put back makes 104.
        assertEquals(List.of("§eAmount: 104"), top(player).getItem(0).getItemMeta().getLore());
        click(player, 0, ClickType.SHIFT_LEFT);
        assertNull(top(player).getItem(0));
        // The shift-click moves all 104 into the player inventory, split into stacks of at most
        // 64.
        assertEquals(104, count(player.getInventory().getContents(), Material.IRON_INGOT));
        click(player, 64, ClickType.SHIFT_LEFT); // hotbar slots 1 and 2 back in: 64, then 40 onto them
        click(player, 65, ClickType.SHIFT_LEFT);
        assertEquals(List.of("§eAmount: 104"), top(player).getItem(0).getItemMeta().getLore());
    }

    @Test
    void removingTheUpgradeMovesTheExcessToFreeSlotsThenToThePlayer() {
        Player player = joinWithBackpack("Steve", "leather_backpack");
        installUpgrades(player, "stack_upgrade_0");
        server.dispatchCommand(player, "bp"); // slots 0 and 1: 128 iron; 2 to 25: dirt; 26 free
        for (int slot = 0; slot < 26; slot++) {
            put(player, slot, slot < 2 ? Material.IRON_INGOT : Material.DIRT, 64, ClickType.LEFT);
        }
        // This second round fills slots 0 and 1 to 128 each.
        put(player, 0, Material.IRON_INGOT, 64, ClickType.LEFT);
        put(player, 1, Material.IRON_INGOT, 64, ClickType.LEFT);
        // The leather GUI has 36 slots, so 36 - 9 = 27 is the Upgrades control.
        click(player, 27, ClickType.LEFT); // Upgrades button; take the upgrade out
        player.setItemOnCursor(null);
        click(player, 0, ClickType.LEFT);
        player.closeInventory();

        assertEquals("§eStack Upgrade removed. Excess items redistributed.", lastMessage(player));
        // Each 128 falls to 64: the excess from slot 0 goes to free slot 26, and the excess from
        // slot 1 finds no free slot and goes to the player.
        ItemStack[] stored = BackpackData.fromBase64(dataOf(player.getInventory().getItemInMainHand()).getItemsBase64());
        assertEquals(new ItemStack(Material.IRON_INGOT, 64), stored[0]);
        assertEquals(new ItemStack(Material.IRON_INGOT, 64), stored[1]);
        assertEquals(new ItemStack(Material.IRON_INGOT, 64), stored[26]);
        assertEquals(64, count(player.getInventory().getContents(), Material.IRON_INGOT));
    }

    @Test
    void theLimitIsTheHighestTiersConfiguredMaximumNeverBelowVanillaAndNeverForUnstackables() throws Exception {
        Player player = joinWithBackpack("Steve", "iron_backpack");
        installUpgrades(player, "stack_upgrade_4", "stack_upgrade_1");
        ItemStack backpack = player.getInventory().getItemInMainHand();
        BackpackManager manager = plugin.getBackpackManager();
        // Fresh data with no upgrades keeps the vanilla limit.
        assertEquals(64, manager.getStackLimit(new BackpackData(java.util.UUID.randomUUID()), Material.DIRT));
        // With tiers 4 and 1 installed, the higher tier decides: 2048 for dirt.
        assertEquals(2048, manager.getStackLimit(dataOf(backpack), Material.DIRT));
        // Ender pearls, whose vanilla stack is 16, get the same 2048.
        assertEquals(2048, manager.getStackLimit(dataOf(backpack), Material.ENDER_PEARL));
        // An unstackable item stays at 1 whatever the upgrades.
        assertEquals(1, manager.getStackLimit(dataOf(backpack), Material.WATER_BUCKET));

        configure("stack_upgrade_max.tier_4", 32);
        // After tier 4 is set to 32, dirt keeps its vanilla 64 because the limit never drops below
        // vanilla, while ender pearls get 32; the manager is fetched again since the restart
        // replaced the plugin.
        assertEquals(64, plugin.getBackpackManager().getStackLimit(dataOf(backpack), Material.DIRT));
        assertEquals(32, plugin.getBackpackManager().getStackLimit(dataOf(backpack), Material.ENDER_PEARL));
    }
}
