/*
 * Checks that enabling the plugin writes its four YAML files and registers every backpack tier and
 * every upgrade as items with recipes in the accessory API. It also checks that a backpack's
 * contents, put in through the /bp view, can be read back after a restart. Both tests run on the
 * server and plugin set up by the ServerTest base class.
 */
package org.bg52.probablybackpacks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import org.bg52.curiospaper.data.RecipeData;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

/** Job 1: start and stop. */
class StartStopTest extends ServerTest {
    /**
     * The six tier ids; each one must be both a backpack item and an item with at least one
     * registered recipe.
     */
    private static final List<String> BACKPACKS = List.of("leather_backpack", "copper_backpack", "iron_backpack",
            "gold_backpack", "diamond_backpack", "netherite_backpack");

    @Test
    void enablingWritesTheFilesAndRegistersEveryItemWithRecipes() throws Exception {
        File data = plugin.getDataFolder();
        for (String name : List.of("config.yml", "backpacks.yml", "upgrades.yml", "blacklist.yml")) {
            assertTrue(new File(data, name).exists(), name);
        }
        for (String id : BACKPACKS) {
            assertTrue(plugin.getBackpackManager().isBackpack(item(id)), id);
            assertFalse(api.getItemData(id).getRecipes().isEmpty(), id);
        }
        // Only the netherite tier has its recipe type checked, and only its first recipe: it must
        // be a smithing recipe.
        assertEquals(RecipeData.RecipeType.SMITHING, api.getItemData("netherite_backpack").getRecipes().get(0).getType());
        // The upgrade ids are read from the keys under "upgrades" in the loaded upgrades config
        // rather than from a fixed list, so any upgrade added there is covered by this loop.
        for (String id : plugin.getConfigManager().getUpgradesConfig().getConfigurationSection("upgrades").getKeys(false)) {
            assertTrue(plugin.getBackpackManager().isUpgradeItem(item(id)), id);
            assertFalse(api.getItemData(id).getRecipes().isEmpty(), id);
        }
    }

    @Test
    void storedContentsSurviveARestart() throws Exception {
        Player player = joinWithBackpack("Steve", "leather_backpack");
        server.dispatchCommand(player, "bp");
        player.setItemOnCursor(new ItemStack(Material.DIAMOND, 5));
        // The left click drops the five diamonds from the cursor into view slot 3, which is the
        // entry read back below.
        click(player, 3, ClickType.LEFT);
        player.closeInventory();
        ItemStack backpack = player.getInventory().getItemInMainHand();

        restart();
        assertTrue(new File(plugin.getDataFolder(), "backpack_data.yml").exists());
        // The stack taken before the restart is still used to look up the data afterwards, so this
        // proves that the link from the item to its stored contents survives the reload; index 3
        // matches the clicked slot.
        ItemStack[] items = org.bg52.probablybackpacks.data.BackpackData.fromBase64(dataOf(backpack).getItemsBase64());
        assertNotNull(items[3]);
        assertEquals(new ItemStack(Material.DIAMOND, 5), items[3]);
    }
}
