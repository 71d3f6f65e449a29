/*
 * Tests the workstation upgrades. The button at size minus 7 of the backpack view opens the
 * matching station at its own block in the "backpack_workstations" world. While a station is open,
 * the player's inventory is replaced by a paged view of the backpack, with control buttons and a
 * page label in slot 4. The player's real inventory comes back on close, quit and death. Further
 * tests cover shift-click and shift-craft overflow, slots past the backpack's size, the timed
 * possession check, force-loading for a working furnace, and station positions kept in
 * workstations.yml across a restart. openStation is the shared way in.
 */
package org.bg52.probablybackpacks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bg52.probablybackpacks.data.BackpackData;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.CraftingInventory;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

/** Job 19: workstations at the backpack's own block, with the player's inventory as the paged view. */
class WorkstationTest extends ServerTest {
    /**
     * Each station upgrade id mapped to the block type expected on its button and at its station's
     * location.
     */
    private static final Map<String, Material> STATIONS = Map.of("crafting_station", Material.CRAFTING_TABLE,
            "anvil_upgrade", Material.ANVIL, "smelting_upgrade", Material.FURNACE, "blasting_upgrade",
            Material.BLAST_FURNACE, "smoker_upgrade", Material.SMOKER, "smithing_upgrade", Material.SMITHING_TABLE);

    @Test
    void eachWorkstationButtonOpensItsStationAtTheBackpacksOwnBlockWithTheInventoryAsPages() {
        Set<Block> blocks = new HashSet<>();
        for (Map.Entry<String, Material> station : STATIONS.entrySet()) {
            // Each station gets a new player, named after the key, with a fresh backpack, so the
            // set of blocks can show that no two backpacks share a station block.
            Player player = joinWithBackpack(station.getKey(), "leather_backpack");
            // The apples in slot 20 mark the real inventory, so the test can see it in the
            // saved-inventory page and again after the close.
            player.getInventory().setItem(20, new ItemStack(Material.APPLE, 3));
            installUpgrades(player, station.getKey());
            ItemStack backpack = player.getInventory().getItemInMainHand();
            server.dispatchCommand(player, "bp");
            player.setItemOnCursor(new ItemStack(Material.DIAMOND, 2));
            click(player, 0, ClickType.LEFT);
            // A backpack with one station upgrade shows that station's block on the first
            // workstation button.
            assertEquals(station.getValue(), top(player).getItem(top(player).getSize() - 7).getType());

            click(player, top(player).getSize() - 7, ClickType.LEFT);
            Location at = top(player).getLocation();
            assertEquals("backpack_workstations", at.getWorld().getName());
            assertEquals(station.getValue(), at.getBlock().getType(), station.getKey());
            assertTrue(blocks.add(at.getBlock()));
            // Backpack entry 0, the two diamonds clicked into view slot 0, appears at player slot
            // 9 of the paged view.
            assertEquals("§fCurrent: §bBackpack Page 1", player.getInventory().getItem(4).getItemMeta().getDisplayName());
            assertEquals(new ItemStack(Material.DIAMOND, 2), player.getInventory().getItem(9));
            // Bottom-part buttons at 27 and 28 switch pages: one shows the saved inventory with
            // the apples at 20, the other shows the backpack stack at slot 9.
            click(player, top(player).getSize() + 27, ClickType.LEFT);
            assertEquals(new ItemStack(Material.APPLE, 3), player.getInventory().getItem(20));
            click(player, top(player).getSize() + 28, ClickType.LEFT);
            assertEquals(backpack, player.getInventory().getItem(9));

            player.closeInventory();
            // Closing restores the real inventory: the backpack is back in the hand and the apples
            // are back in slot 20.
            assertEquals(backpack, player.getInventory().getItemInMainHand());
            assertEquals(new ItemStack(Material.APPLE, 3), player.getInventory().getItem(20));
        }
    }

    @Test
    void aShiftClickOutOfAStationFillsTheSavedInventoryThenTheBackpack() {
        Player player = joinWithBackpack("Steve", "leather_backpack");
        installUpgrades(player, "smelting_upgrade");
        // Slots 1 to 35 are filled with full dirt stacks, then slot 1 becomes 60 iron, so only 4
        // more ingots fit in the saved inventory.
        for (int i = 1; i < 36; i++) player.getInventory().setItem(i, new ItemStack(Material.DIRT, 64));
        player.getInventory().setItem(1, new ItemStack(Material.IRON_INGOT, 60));
        openStation(player);
        top(player).setItem(2, new ItemStack(Material.IRON_INGOT, 10));

        // Shift-clicking 10 ingots from furnace slot 2 puts 4 into saved slot 1 (60 to 64) and the
        // other 6 into backpack entry 0, shown at paged slot 9.
        click(player, 2, ClickType.SHIFT_LEFT);
        assertNull(top(player).getItem(2));
        assertEquals(new ItemStack(Material.IRON_INGOT, 6), player.getInventory().getItem(9));
        player.closeInventory();
        assertEquals(new ItemStack(Material.IRON_INGOT, 64), player.getInventory().getItem(1));
        ItemStack[] stored = BackpackData.fromBase64(dataOf(player.getInventory().getItemInMainHand()).getItemsBase64());
        assertEquals(new ItemStack(Material.IRON_INGOT, 6), stored[0]);
    }

    @Test
    void theInventoryComesBackOnQuitAndDeath() {
        Player steve = joinWithBackpack("Steve", "leather_backpack");
        Player alex = joinWithBackpack("Alex", "leather_backpack");
        for (Player player : List.of(steve, alex)) {
            installUpgrades(player, "anvil_upgrade");
            openStation(player);
            // While a station is open the hand no longer holds the backpack, because the inventory
            // has been swapped for the paged view.
            assertFalse(plugin.getBackpackManager().isBackpack(player.getInventory().getItemInMainHand()));
        }
        PlayerDeathEvent death = new PlayerDeathEvent(steve);
        call(death);
        server.removePlayer(alex);
        for (Player player : List.of(steve, alex)) {
            assertTrue(plugin.getBackpackManager().isBackpack(player.getInventory().getItemInMainHand()));
        }
        // Steve dies and Alex quits, and both get their backpack back. The death drops are exactly
        // the restored backpack, with nothing from the paged view.
        assertEquals(List.of(steve.getInventory().getItemInMainHand()), death.getDrops());
    }

    @Test
    void thePagedViewKeepsItsButtonsAndTheSlotsPastTheBackpacksSizeTakeNothing() {
        Player player = joinWithBackpack("Steve", "copper_backpack");
        installUpgrades(player, "anvil_upgrade");
        openStation(player);
        int bottom = top(player).getSize();
        // a number key over the station or the main page would swap in a control button
        assertTrue(click(player, 0, ClickType.NUMBER_KEY, 1).isCancelled());
        click(player, bottom + 27, ClickType.LEFT);
        // Over the saved-inventory page, a number key is refused as well.
        assertTrue(click(player, bottom + 3, ClickType.NUMBER_KEY, 0).isCancelled());

        // backpack page 2 holds entries 27 to 35; the rest of the page is panes
        click(player, bottom + 27 + 5, ClickType.LEFT);
        click(player, bottom + 27 + 5, ClickType.LEFT);
        click(player, bottom + 27 + 5, ClickType.LEFT);
        assertEquals("§fCurrent: §bBackpack Page 2", player.getInventory().getItem(4).getItemMeta().getDisplayName());
        player.setItemOnCursor(new ItemStack(Material.EMERALD));
        // A slot past the copper backpack's last entry keeps the emerald on the cursor, and slot
        // 18 of the view shows a pane.
        click(player, bottom + 9, ClickType.LEFT);
        assertEquals(new ItemStack(Material.EMERALD), player.getItemOnCursor());
        assertEquals(Material.BLACK_STAINED_GLASS_PANE, player.getInventory().getItem(18).getType());

        // an item picked up while the view is open lands in a slot that is kept
        player.getInventory().addItem(new ItemStack(Material.APPLE, 2));
        player.closeInventory();
        ItemStack[] stored = BackpackData.fromBase64(dataOf(player.getInventory().getItemInMainHand()).getItemsBase64());
        assertEquals(new ItemStack(Material.APPLE, 2), stored[27]);
    }

    @Test
    void aShiftCraftDropsWhatOfABatchDoesNotFit() {
        Player player = joinWithBackpack("Steve", "leather_backpack");
        installUpgrades(player, "crafting_station");
        server.dispatchCommand(player, "bp");
        // All 27 entries of the leather backpack are filled with full dirt stacks, so no crafted
        // string can go into the backpack.
        for (int i = 0; i < 27; i++) {
            player.setItemOnCursor(new ItemStack(Material.DIRT, 64));
            click(player, i, ClickType.LEFT);
        }
        player.closeInventory();
        for (int i = 1; i < 36; i++) player.getInventory().setItem(i, new ItemStack(Material.DIRT, 64));
        // The saved inventory is full except for 2 free places on the 62 string in slot 1.
        player.getInventory().setItem(1, new ItemStack(Material.STRING, 62));
        openStation(player);
        CraftingInventory grid = (CraftingInventory) top(player);
        grid.setMatrix(new ItemStack[] {new ItemStack(Material.COBWEB, 2)});
        grid.setResult(new ItemStack(Material.STRING, 4));

        // One craft yields 4 string: 2 fill slot 1 up to 64 and 2 are dropped as an item entity.
        // The batch then stops, so the grid keeps 1 of its 2 cobwebs.
        click(player, 0, ClickType.SHIFT_LEFT);
        player.closeInventory();
        assertEquals(new ItemStack(Material.STRING, 64), player.getInventory().getItem(1));
        assertEquals(List.of(new ItemStack(Material.STRING, 2)), player.getWorld().getEntities().stream()
                .filter(Item.class::isInstance).map(e -> ((Item) e).getItemStack()).toList());
        assertEquals(new ItemStack(Material.COBWEB, 1), grid.getMatrix()[0]);
    }

    @Test
    void thePossessionCheckKeepsAStationOpenForACarriedBackpackAndClosesItOnceGone() {
        Player player = joinWithBackpack("Steve", "leather_backpack");
        installUpgrades(player, "anvil_upgrade");
        openStation(player);
        // Twenty ticks give the possession check time to run; a held backpack keeps the anvil
        // open.
        tick(20);
        assertEquals(InventoryType.ANVIL, top(player).getType());
        player.closeInventory();

        // Wearing the backpack in the accessory "back" slot 0 also counts as having it.
        api.setEquippedItem(player, "back", 0, player.getInventory().getItemInMainHand());
        player.getInventory().setItemInMainHand(null);
        openStation(player);
        tick(20);
        assertEquals(InventoryType.ANVIL, top(player).getType());
        api.setEquippedItem(player, "back", 0, null);
        // Once the backpack is unequipped, within ten ticks the station is closed, the player's
        // own crafting view shows again, and the reason is sent as a message.
        tick(10);
        assertEquals(InventoryType.CRAFTING, top(player).getType());
        assertEquals("§cBackpack closed: The backpack is no longer in your possession.", lastMessage(player));
    }

    @Test
    void aFurnaceWithSomethingSmeltingKeepsItsChunkForceLoaded() {
        Player player = joinWithBackpack("Steve", "leather_backpack");
        installUpgrades(player, "smelting_upgrade");
        openStation(player);
        Chunk chunk = top(player).getLocation().getChunk();
        // Raw iron in furnace input slot 0 keeps the station's chunk force-loaded, even after the
        // view is closed.
        top(player).setItem(0, new ItemStack(Material.RAW_IRON, 8));
        tick(100);
        assertTrue(chunk.isForceLoaded());
        player.closeInventory();
        tick(100);
        assertTrue(chunk.isForceLoaded());

        openStation(player);
        // Emptying the input and closing lets the chunk unload within 100 ticks.
        top(player).setItem(0, null);
        player.closeInventory();
        tick(100);
        assertFalse(chunk.isForceLoaded());
    }

    @Test
    void stationsFollowTheGridAcrossFloorsMapBackAndKeepTheirPlaceAcrossARestart() throws Exception {
        // Seeds one valid UUID at index 49 and one key that is not a UUID at 99 before the
        // restart. The new backpack then takes index 50, as the position below shows.
        Files.writeString(plugin.getDataFolder().toPath().resolve("workstations.yml"),
                "backpacks:\n  " + UUID.randomUUID() + ": 49\n  not-a-uuid: 99\n");
        restart();
        Player player = joinWithBackpack("Steve", "leather_backpack");
        installUpgrades(player, "smithing_upgrade");
        ItemStack backpack = player.getInventory().getItemInMainHand();
        api.setEquippedItem(player, "back", 0, backpack);
        player.getInventory().setItemInMainHand(null);
        openStation(player);
        // index 50: third in its row (x 10), row 0, second floor (y 2); the smithing table is the fifth block
        Location at = top(player).getLocation();
        // Index 50 puts the smithing table at x 14, y 2, z 0.
        assertEquals(List.of(14, 2, 0), List.of(at.getBlockX(), at.getBlockY(), at.getBlockZ()));
        tick(10);
        assertEquals(InventoryType.SMITHING, top(player).getType());
        // Unequipping the worn backpack closes the smithing station within ten ticks.
        api.setEquippedItem(player, "back", 0, null);
        tick(10);
        assertEquals(InventoryType.CRAFTING, top(player).getType());

        // After a restart, the same backpack stack opens its station at the same location, read
        // back from the saved positions.
        restart();
        player = join("Steve");
        api.setEquippedItem(player, "back", 0, backpack);
        openStation(player);
        assertEquals(at.toString(), top(player).getLocation().toString());
    }

    /** Opens the held or worn backpack with /bp and clicks the first workstation button (control slot 2). */
    private void openStation(Player player) {
        server.dispatchCommand(player, "bp");
        click(player, top(player).getSize() - 7, ClickType.LEFT);
    }
}
