/*
 * Crafts and smiths backpacks by firing preparation, craft, smithing and recipe-transfer events
 * against real workbench and smithing views, then inspects the result and what is left in the
 * grid. An upgraded backpack keeps its source's UUID, stored contents and dye colour. A newly
 * crafted one gets a UUID that is also shown in its lore. Recipes edited into backpacks.yml and
 * upgrades.yml check that shaped recipes match at any offset but not mirrored, that shapeless ones
 * take any order, and what happens when a named material does not exist.
 */
package org.bg52.probablybackpacks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.bg52.curiospaper.data.RecipeData;
import org.bg52.curiospaper.event.CuriosRecipeTransferEvent;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.CraftItemEvent;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryType.SlotType;
import org.bukkit.event.inventory.PrepareItemCraftEvent;
import org.bukkit.event.inventory.SmithItemEvent;
import org.bukkit.inventory.CraftingInventory;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

/** Job 11: crafting with a backpack, and the recipe rules it rests on. */
class CraftingTest extends ServerTest {

    @Test
    void upgradingABackpackInTheGridKeepsItsUuidContentsAndColour() {
        // Diamonds are stored first so the upgraded backpack can be checked for its contents.
        Player player = joinWithBackpack("Steve", "leather_backpack");
        server.dispatchCommand(player, "bp");
        player.setItemOnCursor(new ItemStack(Material.DIAMOND, 5));
        click(player, 3, ClickType.LEFT);
        player.closeInventory();
        // The red dye later shows up as the colour part of the upgraded item's model path.
        dye(player, Material.RED_DYE);
        ItemStack leather = player.getInventory().getItemInMainHand();
        player.getInventory().setItemInMainHand(null);

        player.openWorkbench(player.getLocation(), true);
        // Eight stacks of 2 copper ingots ring the leather backpack, and the preview is named as a
        // copper backpack.
        assertEquals("§cCopper Backpack", prepare(player, ring(Material.COPPER_INGOT, 2, leather)).getItemMeta().getDisplayName());
        // Raw slot 0 of a workbench view is the result slot.
        click(player, 0, ClickType.LEFT);
        ItemStack copper = player.getItemOnCursor();
        assertEquals(uuidOf(leather), uuidOf(copper));
        assertEquals("probablybackpacks:copper_backpack/red", copper.getItemMeta().getItemModel().toString());
        ItemStack[] left = ((CraftingInventory) top(player)).getMatrix();
        // Taking the result uses one ingot from each stack and the centre backpack, so each 2
        // becomes 1.
        assertNull(left[4]);
        assertEquals(new ItemStack(Material.COPPER_INGOT, 1), left[0]);

        // a shift-click puts the result into the inventory, the last ingots go
        player.getInventory().setItemInMainHand(copper);
        player.setItemOnCursor(null);
        // A fresh leather backpack in the centre still matches with a ring of single ingots, which
        // this craft then uses up.
        left[4] = item("leather_backpack");
        prepare(player, left);
        click(player, 0, ClickType.SHIFT_LEFT);
        // The shift-clicked result lands at index 1, next to the copper backpack now held.
        ItemStack fresh = player.getInventory().getItem(1);
        assertEquals("copper_backpack", dataOf(fresh).getType());
        assertTrue(Arrays.stream(((CraftingInventory) top(player)).getMatrix()).allMatch(i -> i == null));

        player.closeInventory();
        server.dispatchCommand(player, "bp");
        // The upgraded backpack opens as one page of 36 storage slots plus the control row, with
        // the diamonds still in slot 3.
        assertEquals("§8Backpack (1/1)", player.getOpenInventory().getTitle());
        assertEquals(36 + 9, top(player).getSize());
        assertEquals(new ItemStack(Material.DIAMOND, 5), top(player).getItem(3));
    }

    @Test
    void aNewBackpackGetsAUuidOnCraftAndSmithingOrATransferKeepsTheSource() {
        Player player = joinWithBackpack("Alex", "diamond_backpack");
        server.dispatchCommand(player, "bp");
        player.closeInventory();
        ItemStack diamond = player.getInventory().getItemInMainHand();

        player.openWorkbench(player.getLocation(), true);
        CraftingInventory grid = (CraftingInventory) top(player);
        // The result is set directly and the craft event called with no preparation step, so the
        // craft listener itself must give the item a UUID and a matching lore line.
        grid.setResult(item("leather_backpack"));
        call(new CraftItemEvent(player.getOpenInventory(), SlotType.RESULT, 0, ClickType.LEFT, InventoryAction.PICKUP_ALL));
        ItemStack crafted = grid.getResult();
        assertEquals("leather_backpack", dataOf(crafted).getType());
        assertTrue(crafted.getItemMeta().getLore().contains("§8UUID: " + uuidOf(crafted)));

        player.openSmithingTable(player.getLocation(), true);
        Inventory table = top(player);
        // Smithing view slots 0 to 3 hold the template, the base, the addition and the result.
        table.setItem(0, new ItemStack(Material.NETHERITE_UPGRADE_SMITHING_TEMPLATE));
        table.setItem(1, diamond);
        table.setItem(2, new ItemStack(Material.NETHERITE_INGOT));
        table.setItem(3, item("netherite_backpack"));
        call(new SmithItemEvent(player.getOpenInventory(), SlotType.RESULT, 3, ClickType.LEFT, InventoryAction.PICKUP_ALL));
        assertEquals(uuidOf(diamond), uuidOf(table.getItem(3)));
        // The diamond backpack's data now reports the netherite type, since both items share one
        // UUID.
        assertEquals("netherite_backpack", dataOf(diamond).getType());

        ItemStack result = item("iron_backpack");
        // A recipe transfer copies the source's UUID onto the iron result.
        call(new CuriosRecipeTransferEvent(table, result, diamond));
        assertEquals(uuidOf(diamond), uuidOf(result));
    }

    @Test
    void shapedRecipesMatchAtAnyOffsetButNotMirroredAndShapelessOnesInAnyOrder() throws Exception {
        // Swaps the stock shaped recipe for a list holding one shapeless recipe and one single-row
        // shaped recipe.
        editDataFile("backpacks.yml", """
                    recipe:
                      type: SHAPED
                      shape:
                        - "III"
                        - "IBI"
                        - "III"
                      ingredients:
                        I: IRON_INGOT
                        B: copper_backpack
                """, """
                    recipes:
                      - type: SHAPELESS
                        ingredients: [copper_backpack, IRON_BLOCK, IRON_BLOCK]
                      - shape: ["IB"]
                        ingredients: {I: IRON_BLOCK, B: copper_backpack}
                """);
        restart();
        Player player = join("Steve");
        player.openWorkbench(player.getLocation(), true);
        ItemStack copper = item("copper_backpack");
        ItemStack block = new ItemStack(Material.IRON_BLOCK);

        // Shapeless: the three ingredients match from any three slots.
        assertNotNull(prepare(player, grid(0, block, 5, copper, 8, block)));
        // An extra string breaks the match, and so does an ingot in place of a block.
        assertNull(prepare(player, grid(0, block, 5, copper, 8, block, 2, new ItemStack(Material.STRING))));
        assertNull(prepare(player, grid(0, new ItemStack(Material.IRON_INGOT), 5, copper, 8, block)));
        // The single row IB matches at top-left and at 7 and 8 on the bottom row, so the offset
        // doesn't matter.
        assertNotNull(prepare(player, grid(0, block, 1, copper)));
        assertNotNull(prepare(player, grid(7, block, 8, copper)));
        // The reversed order BI is its mirror and fails; slots 2 and 3 lie on different rows, so
        // they don't form the row.
        assertNull(prepare(player, grid(7, copper, 8, block)));
        assertNull(prepare(player, grid(2, block, 3, copper)));

        // the player's own 2x2 grid is the top-left corner of the 3x3 one
        player.closeInventory();
        // In the player's 2x2 grid, slots 0 and 1 are its top row, just like the top-left of the
        // 3x3 grid.
        assertNotNull(prepare(player, new ItemStack[] {block, copper, null, null}));
    }

    @Test
    void recipesNamingMaterialsTheServerLacksFallBack() throws Exception {
        // Each edit names a material the server lacks; EYE_OF_ENDER is expected to resolve to
        // ENDER_EYE.
        editDataFile("backpacks.yml", "C: COPPER_INGOT", "C: MITHRIL_INGOT");
        editDataFile("backpacks.yml", "G: GOLD_INGOT", "G: EYE_OF_ENDER");
        editDataFile("backpacks.yml", "template: NETHERITE_UPGRADE_SMITHING_TEMPLATE", "template: SILVER_TEMPLATE");
        editDataFile("upgrades.yml", "K: ANVIL", "K: MITHRIL_ANVIL");
        restart();

        // A recipe with an unknown ingredient is dropped entirely, leaving the item with no
        // recipes.
        assertTrue(api.getItemData("copper_backpack").getRecipes().isEmpty());
        assertTrue(api.getItemData("anvil_upgrade").getRecipes().isEmpty());
        assertEquals("ENDER_EYE", api.getItemData("gold_backpack").getRecipes().get(0).getIngredients().get('G'));
        RecipeData smithing = api.getItemData("netherite_backpack").getRecipes().get(0);
        assertEquals("diamond_backpack", smithing.getBaseItem());
        // An unknown template leaves the smithing recipe in place, only without a template.
        assertNull(smithing.getTemplateItem());

        // the iron recipe takes the last craftable backpack in place of the copper one
        Player player = join("Steve");
        player.openWorkbench(player.getLocation(), true);
        // With copper uncraftable, a ring of single iron ingots round a leather backpack makes the
        // iron backpack.
        ItemStack iron = prepare(player, ring(Material.IRON_INGOT, 1, item("leather_backpack")));
        assertEquals("§fIron Backpack", iron.getItemMeta().getDisplayName());
    }

    /** Lays the matrix into the open grid and fires PrepareItemCraftEvent; the result shown, or null. */
    private ItemStack prepare(Player player, ItemStack[] matrix) {
        CraftingInventory grid = (CraftingInventory) top(player);
        // Clearing the result first makes a null return mean no recipe matched, not a stale
        // result.
        grid.setResult(null);
        grid.setMatrix(matrix);
        call(new PrepareItemCraftEvent(player.getOpenInventory()));
        return grid.getResult();
    }

    private static ItemStack[] ring(Material material, int amount, ItemStack centre) {
        ItemStack[] matrix = new ItemStack[9];
        // Every slot gets its own stack, and then the centre, index 4, is replaced.
        for (int i = 0; i < 9; i++) matrix[i] = new ItemStack(material, amount);
        matrix[4] = centre;
        return matrix;
    }

    /** Matrix slot, item, matrix slot, item, ... */
    private static ItemStack[] grid(Object... slotsAndItems) {
        ItemStack[] matrix = new ItemStack[9];
        // Even indexes give matrix slots and odd ones the items; any slot not named stays null.
        for (int i = 0; i < slotsAndItems.length; i += 2) matrix[(Integer) slotsAndItems[i]] = (ItemStack) slotsAndItems[i + 1];
        return matrix;
    }
}
