/*
 * Checks the Dye control of the backpack GUI. Each test opens the held backpack with /bp, puts an
 * item on the cursor and left-clicks the slot eight from the end of the top inventory. It then
 * reads the held item's model key, its custom model data, the cursor and the stored colour. The
 * second test also rewrites the config and rejoins, to show that the control is replaced once
 * dyeing is turned off.
 */
package org.bg52.probablybackpacks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.junit.jupiter.api.Test;

/** Job 10: dyeing a backpack with the Dye button. */
class DyeTest extends ServerTest {

    /**
     * Leaves the GUI open, unlike ServerTest.dye, so callers can still read the cursor and the top
     * inventory. The whole stack goes on the cursor, so its amount shows how much was used.
     */
    private void dye(Player player, ItemStack onCursor) {
        server.dispatchCommand(player, "bp");
        player.setItemOnCursor(onCursor);
        click(player, top(player).getSize() - 8, ClickType.LEFT);
    }

    @Test
    void aDyeColoursTheCarriedBackpackAndWaterWashesItOff() {
        Player player = joinWithBackpack("Steve", "iron_backpack");
        dye(player, new ItemStack(Material.RED_DYE, 3));
        ItemMeta meta = player.getInventory().getItemInMainHand().getItemMeta();
        assertEquals(NamespacedKey.fromString("probablybackpacks:iron_backpack/red"), meta.getItemModel());
        assertEquals(101403, meta.getCustomModelData());
        // In survival one dye is used per click: three on the cursor leave two.
        assertEquals(new ItemStack(Material.RED_DYE, 2), player.getItemOnCursor());
        assertEquals("§aBackpack dyed red.", lastMessage(player));

        dye(player, new ItemStack(Material.WATER_BUCKET));
        meta = player.getInventory().getItemInMainHand().getItemMeta();
        assertEquals(NamespacedKey.fromString("probablybackpacks:iron_backpack/base"), meta.getItemModel());
        assertEquals(100003, meta.getCustomModelData());
        // The water bucket comes back as an empty bucket, and the stored colour is cleared to
        // null.
        assertEquals(new ItemStack(Material.BUCKET), player.getItemOnCursor());
        assertNull(dataOf(player.getInventory().getItemInMainHand()).getColor());
    }

    @Test
    void creativeKeepsTheDyeAndTheSettingTakesTheButtonAway() throws Exception {
        Player player = joinWithBackpack("Steve", "leather_backpack");
        player.setGameMode(GameMode.CREATIVE);
        dye(player, new ItemStack(Material.BLUE_DYE));
        // In creative the dye stays on the cursor, yet the backpack still takes the colour.
        assertEquals(new ItemStack(Material.BLUE_DYE), player.getItemOnCursor());
        ItemStack backpack = player.getInventory().getItemInMainHand();
        assertEquals(100201, backpack.getItemMeta().getCustomModelData());

        configure("dyed_backpacks.enabled", false);
        // configure restarts the server, so the old Player belongs to the stopped one; a new join
        // is needed and the dyed stack is put back in hand.
        player = join("Steve");
        player.getInventory().setItemInMainHand(backpack);
        dye(player, new ItemStack(Material.RED_DYE));
        // With the setting off, the Dye slot holds a black glass pane, and the click leaves both
        // the cursor and the stored blue colour as they were.
        assertEquals(Material.BLACK_STAINED_GLASS_PANE, top(player).getItem(top(player).getSize() - 8).getType());
        assertEquals(new ItemStack(Material.RED_DYE), player.getItemOnCursor());
        assertEquals("blue", dataOf(backpack).getColor());
    }
}
